/*
 * Gson pair of two nullable strings, serialized under the keys extention and extentionData, null
 * by default.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Extension(
    @SerializedName("extention")
    @Expose
    var extention: String? = null,

    @SerializedName("extentionData")
    @Expose
    var extentionData: String? = null
)
