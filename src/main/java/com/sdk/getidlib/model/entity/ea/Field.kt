/*
 * One Gson entry of three strings, content, contentType and category, each nullable and null by
 * default, so any may be missing.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Field(
    @SerializedName("contentType")
    @Expose
    var contentType: String? = null,

    @SerializedName("category")
    @Expose
    var category: String? = null,

    @SerializedName("content")
    @Expose
    var content: String? = null
)
