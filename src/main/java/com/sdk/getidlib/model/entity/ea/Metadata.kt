/*
 * Collects submission metadata for Gson: network address, platform, submission time, SDK and
 * liveness schema versions, locale, device id and a list of Extension entries.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Metadata(
    @SerializedName("ipAddress")
    @Expose
    var ipAddress: String? = null,
    @SerializedName("platform")
    @Expose
    var platform: String? = null,
    @SerializedName("submissionTime")
    @Expose
    var submissionTime: String? = null,
    @SerializedName("sdkVersion")
    @Expose
    var sdkVersion: String? = null,
    @SerializedName("livenessSchemaVersion")
    @Expose
    var livenessSchemaVersion: String? = null,
    @SerializedName("locale")
    @Expose
    var locale: String? = null,
    @SerializedName("extentions")
    @Expose
    var extentions: List<Extension>? = null,
    @SerializedName("deviceId")
    @Expose
    var deviceId: String? = null
)
