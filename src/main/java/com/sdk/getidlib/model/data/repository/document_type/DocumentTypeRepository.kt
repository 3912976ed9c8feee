/*
 * Declares the store for the user's document flow: the chosen country and document, the countries
 * list, MRZ and NFC data, gallery settings and the document upload. Most getters read back what a
 * matching setter stored.
 */
package com.sdk.getidlib.model.data.repository.document_type

import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.model.entity.documents.DocumentData
import com.sdk.getidlib.mrz.MrzRecord
import java.io.File
import java.util.Locale
import retrofit2.Response

interface DocumentTypeRepository {
    fun configCountryDocument(config: CountryDocumentConfig)
    fun getConfigCountryDocument(): CountryDocumentConfig?

    fun onUpdateCountry(country: Country)
    fun getCountry(): Country

    fun onUpdateDocument(document: Document)
    fun getDocument(): Document

    /**
     * handleCountries takes the same DataResponse type that getCountries returns, and both accept
     * an optional locale that defaults to null.
     */
    suspend fun getCountries(phoneLocale: Locale? = null): DataResponse<DataCountry>
    fun handleCountries(countries: DataResponse<DataCountry>, phoneLocale: Locale? = null)
    fun getDisplayCountry(phoneLocale: Locale): String


    fun setMrzRequired(isMrzRequired: Boolean)
    fun getMrzRequired(): Boolean
    fun saveMrzRecord(record: MrzRecord?)
    fun getMrzRecord(): MrzRecord?
    fun saveNfcRecord(mrz: String)
    fun getNfcRecord(): String
    fun saveNfcFile(imageFile: File)
    fun getNfcFile(): File?
    fun getAllowDocumentPhotosFromGallery(): Boolean
    fun saveAllowDocumentPhotosFromGallery(isAllow: Boolean)
    fun isShowGuideline(): Boolean

    /**
     * Returns the raw Retrofit Response, so callers check the status and body themselves.
     */
    suspend fun sendDocument(): Response<DocumentData>

    fun setFromGallery(fromGallery: Boolean)
    fun getFromGallery(): Boolean
}
