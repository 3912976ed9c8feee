/*
 * Pairs an mrz string with a face File, both nullable and settable after construction.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File

data class NFCContent(
    @SerializedName("mrz")
    @Expose
    var mrz: String? = null,
    @SerializedName("face")
    @Expose
    var face: File? = null
)
