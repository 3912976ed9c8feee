/*
 * Models a country with its name, code and mutable document list; only name and documents carry
 * Gson annotations.
 */
package com.sdk.getidlib.model.entity.countries

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("name")
    @Expose
    var name: String? = null,
    var countryCode: String? = null,
    @SerializedName("documents")
    @Expose
    var documents: MutableList<Document>? = null
)
