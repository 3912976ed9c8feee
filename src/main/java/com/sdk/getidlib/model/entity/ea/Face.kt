/*
 * Gson entry tagging a list of files with a category string; both are nullable, null by default.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File

data class Face(
    @SerializedName("category")
    @Expose
    var category: String? = null,

    @SerializedName("content")
    @Expose
    var content: List<File>? = null
)
