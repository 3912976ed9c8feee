/*
 * Models one extracted data item as three nullable strings read from the JSON keys contentType,
 * category and content.
 */
package com.sdk.getidlib.model.entity.documents

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Field(
    @SerializedName("contentType")
    @Expose
    var contentType: String?,
    @SerializedName("category")
    @Expose
    var category: String?,
    @SerializedName("content")
    @Expose
    var content: String?
)
