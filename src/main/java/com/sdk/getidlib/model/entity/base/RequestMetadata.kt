/*
 * Tracing metadata for a request: session, trace, SDK version and platform, each a mutable
 * nullable string. @Expose marks these fields for Gson when it is set to exclude fields without
 * that annotation.
 */
package com.sdk.getidlib.model.entity.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RequestMetadata(
        @SerializedName("sessionId")
        @Expose
        var sessionId: String? = null,
        @SerializedName("traceId")
        @Expose
        var traceId: String? = null,
        @SerializedName("sdkVersion")
        @Expose
        var sdkVersion: String? = null,
        @SerializedName("platform")
        @Expose
        var platform: String? = null
)
