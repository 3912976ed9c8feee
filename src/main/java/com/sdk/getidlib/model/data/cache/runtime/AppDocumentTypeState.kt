/*
 * Holds in-memory state for document capture: the chosen country and document, country config,
 * whether the image came from the gallery, and MRZ and NFC results.
 */
package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.mrz.MrzRecord

import java.io.File

class AppDocumentTypeState {
    var fromGallery = false


    var allowDocumentPhotosFromGallery = false
    var country: Country = defaultCountry()
    var document: Document = defaultDocument()
    var isMrzRequire = false
    var dataCountry: DataCountry? = null
    var countryDocumentConfig: CountryDocumentConfig? = null
    var mrzRecord: MrzRecord? = null
    var nfcMediaPic: File? = null
    var nfcRecord: String = String.empty

    /**
     * Resets only country, document, fromGallery, dataCountry and countryDocumentConfig.
     * allowDocumentPhotosFromGallery, isMrzRequire, mrzRecord, nfcMediaPic and nfcRecord survive a
     * clean.
     */
    fun clean() {
        country = defaultCountry()
        document = defaultDocument()
        fromGallery = false
        dataCountry = null
        countryDocumentConfig = null
    }

    /**
     * Returns a new instance on every call, so state after a reset never shares an object with
     * earlier state.
     */
    private fun defaultCountry(): Country {
        return Country()
    }

    private fun defaultDocument(): Document {
        return Document()
    }
}
