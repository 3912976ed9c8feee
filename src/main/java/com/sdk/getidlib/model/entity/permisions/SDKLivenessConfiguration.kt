/*
 * Liveness settings nested in "sdkConfiguration": a server list and a jwt string, each null when
 * omitted.
 */
package com.sdk.getidlib.model.entity.permisions

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SDKLivenessConfiguration {
    @SerializedName("servers")
    @Expose
    var servers: List<String>? = null

    @SerializedName("jwt")
    @Expose
    var jwt: String? = null
}
