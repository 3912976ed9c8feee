/*
 * Holds the document-selection session in AppDocumentTypeState and AppPhotoState, and reaches the
 * server through NetworkComponent. Most methods are plain getters and setters over that shared
 * state, so a value set on one screen is read back from the same state object later. A country
 * list comes either from getCountries, which fetches once and then serves the cached DataCountry,
 * or from handleCountries, which takes a response obtained elsewhere. Both run the same steps in
 * the same order: filter by config, translate, sort, then save. sendDocument reads the captured
 * front and back photo files from photoState and uploads them as multipart parts.
 */
package com.sdk.getidlib.model.data.repository.document_type

import com.sdk.getidlib.app.common.objects.PhotoEnum
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.data.cache.runtime.AppDocumentTypeState
import com.sdk.getidlib.model.data.cache.runtime.AppPhotoState
import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.model.entity.documents.DocumentData
import com.sdk.getidlib.mrz.MrzRecord

import java.io.File
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.Response

internal class DocumentTypeRepositoryImpl(
    private val documentTypeState: AppDocumentTypeState,
    private val photoState: AppPhotoState,
    private val networkComponent: NetworkComponent
) : DocumentTypeRepository {

    override fun configCountryDocument(config: CountryDocumentConfig) {
        documentTypeState.countryDocumentConfig = config
    }

    override fun getConfigCountryDocument(): CountryDocumentConfig? =
        documentTypeState.countryDocumentConfig

    override fun onUpdateCountry(country: Country) {
        documentTypeState.country = country
    }

    override fun getCountry(): Country {
        return documentTypeState.country
    }

    override fun onUpdateDocument(document: Document) {
        documentTypeState.document = document
    }

    override fun getDocument(): Document {
        return documentTypeState.document
    }

    /**
     * The server is called only while no country list is cached. A response whose data was cleared
     * by filtering is not saved, so the next call fetches again. The cached path returns a fresh
     * DataResponse that carries only the data and no error message.
     */
    override suspend fun getCountries(phoneLocale: Locale?): DataResponse<DataCountry> {
        if (isNeedToLoadCountry()) {
            return DocumentResponseHandler()
                .getCountries(networkComponent = networkComponent)
                .also { response ->
                    filterCountryDocumentData(response)
                    // Translation runs before sorting, so the list is ordered by the names shown
                    // in the phone's language. A null locale keeps the names as received.
                    translateCountry(response, phoneLocale)
                    sortCountries(response)
                    saveCountryResponse(response)

                }
        }
        return DataResponse(data = documentTypeState.dataCountry)
    }

    override fun handleCountries(countries: DataResponse<DataCountry>, phoneLocale: Locale?) {
        filterCountryDocumentData(countries)
        translateCountry(countries, phoneLocale)
        sortCountries(countries)
        saveCountryResponse(countries)
    }

    override fun getDisplayCountry(phoneLocale: Locale): String {
        return CountryTranslater(phoneLocale).getTranslatedCountry()
    }

    override fun setMrzRequired(isMrzRequired: Boolean) {
        documentTypeState.isMrzRequire = isMrzRequired
    }

    override fun getMrzRequired(): Boolean {
        return documentTypeState.isMrzRequire
    }

    override fun saveMrzRecord(record: MrzRecord?) {
        documentTypeState.mrzRecord = record
    }

    override fun getMrzRecord(): MrzRecord? {
        return documentTypeState.mrzRecord
    }

    override fun saveNfcRecord(mrz: String) {
        documentTypeState.nfcRecord = mrz
    }

    override fun saveNfcFile(imageFile: File) {
        documentTypeState.nfcMediaPic = imageFile
    }

    override fun getNfcFile(): File? {
        return documentTypeState.nfcMediaPic
    }

    override fun getAllowDocumentPhotosFromGallery(): Boolean {
        return documentTypeState.allowDocumentPhotosFromGallery
    }

    override fun saveAllowDocumentPhotosFromGallery(isAllow: Boolean) {
        documentTypeState.allowDocumentPhotosFromGallery = isAllow
    }

    /**
     * configCountryDocument must have been called first; with no config saved, the non-null
     * assertion throws.
     */
    override fun isShowGuideline(): Boolean {
        return documentTypeState.countryDocumentConfig!!.isShowGuideline
    }

    override suspend fun sendDocument(): Response<DocumentData> {
        // Each side becomes a part only when its photo file is set, otherwise null is passed on.
        // The form field is the lowercase enum name, so FRONT gives front, with the fixed filename
        // blob and a JPEG content type.
        val front: MultipartBody.Part? = photoState.frontDocumentMedia?.let {
            MultipartBody.Part.createFormData(
                PhotoEnum.FRONT.name.toLowerCase(), "blob", it.asRequestBody(
                    "image/jpeg".toMediaTypeOrNull()
                )
            )
        }
        val back: MultipartBody.Part? = photoState.backDocumentMedia?.let {
            MultipartBody.Part.createFormData(
                PhotoEnum.BACK.name.toLowerCase(), "blob", it.asRequestBody(
                    "image/jpeg".toMediaTypeOrNull()
                )
            )
        }
        return networkComponent.appService().sendDocumentPhoto(front, back)
    }

    override fun setFromGallery(fromGallery: Boolean) {
        documentTypeState.fromGallery = fromGallery
    }

    override fun getFromGallery(): Boolean {
        return documentTypeState.fromGallery
    }

    override fun getNfcRecord(): String {
        return documentTypeState.nfcRecord
    }

    private fun isNeedToLoadCountry(): Boolean {
        return documentTypeState.dataCountry == null
    }

    private fun filterCountryDocumentData(data: DataResponse<DataCountry>) {
        // With no config saved, the list passes through unfiltered. Countries are narrowed first,
        // so the document filter only walks the accepted countries.
        if (data.data != null) {
            documentTypeState.countryDocumentConfig?.let { cfg ->
                data.filterCountries(cfg.acceptableCountries)
                // filterCountries clears data when a country code is not found
                if (data.data != null) {
                    data.filterDocumentTypes(cfg.acceptableDocumentTypes)
                }
            }
        }
    }

    private fun translateCountry(
        data: DataResponse<DataCountry>,
        phoneLocale: Locale?
    ) {
        if (phoneLocale != null && data.data != null) {
            data.data!!.countries = CountryTranslater(phoneLocale)
                .translate(data.data!!.countries)
        }
    }

    private fun sortCountries(data: DataResponse<DataCountry>) {
        // The sort compares name as-is, so it is case-sensitive and uses the names left by
        // translateCountry.
        data.data?.let { d ->
            d.countries = d.countries?.sortedBy { it.name }
        }

    }

    /**
     * Only non-null data replaces the cache. A response cleared by a failed filter leaves the
     * previous cache in place, which on the getCountries path means nothing is cached.
     */
    private fun saveCountryResponse(data: DataResponse<DataCountry>) {
        data.data?.let { d ->
            documentTypeState.dataCountry = d
        }
    }

}
