/*
 * Wraps an EnvelopedApplication and its Extension list under the JSON keys application and
 * extentions, both optional.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserData(
    @SerializedName("extentions")
    @Expose
    var extentions: List<Extension>? = null,
    @SerializedName("application")
    @Expose
    var application: EnvelopedApplication? = null
)
