/*
 * Video settings nested in "sdkConfiguration": fallback servers and an integer duration, both null
 * when missing.
 */
package com.sdk.getidlib.model.entity.permisions

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SDKVideoConfiguration {
    @SerializedName("fallbackServers")
    @Expose
    var fallbackServers: List<String>? = null

    @SerializedName("videoDuration")
    @Expose
    var videoDuration: Int? = null
}
