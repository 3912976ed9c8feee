/*
 * Holds which countries and document types are accepted, plus switches for gallery photos,
 * guidelines and an interactive step; @Parcelize generates the code that writes it to a parcel.
 */
package com.sdk.getidlib.model.app.document

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize data class CountryDocumentConfig(
    var acceptableCountries: List<String>? = emptyList(),
    var acceptableDocumentTypes: List<String>? = emptyList(),
    var allowDocumentPhotosFromGallery: Boolean = true,
    var isShowGuideline: Boolean = true,
    var acceptableDocuments: Map<List<String>, List<DocumentEnum>>? = emptyMap(),
    var interactiveDocumentStep: Boolean = false
) : Parcelable {
    /**
     * Zero means the parcel carries no file descriptors or other special objects.
     */
    override fun describeContents(): Int {
        return 0
    }
}
