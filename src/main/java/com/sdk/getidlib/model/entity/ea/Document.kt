/*
 * Holds one document for Gson: issuing country and type strings, image files, a gallery flag and
 * NFC content, each nullable and null by default.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File

data class Document(
    @SerializedName("issuingCountry")
    @Expose
    var issuingCountry: String? = null,

    @SerializedName("documentType")
    @Expose
    var documentType: String? = null,

    @SerializedName("images")
    @Expose
    var images: List<File>? = null,

    @SerializedName("fromGallery")
    @Expose
    var fromGallery: Boolean? = null,

    @SerializedName("nfc")
    @Expose
    var nfc: NFCContent? = null
)
