/*
 * Groups the "video" and "liveness" JSON objects that Permissions exposes as sdkConfiguration;
 * either can be null.
 */
package com.sdk.getidlib.model.entity.permisions

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SdkConfiguration {
    @SerializedName("video")
    @Expose
    var video: SDKVideoConfiguration? = null

    @SerializedName("liveness")
    @Expose
    var liveness: SDKLivenessConfiguration? = null
}
