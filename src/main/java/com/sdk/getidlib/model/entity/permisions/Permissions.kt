/*
 * Top-level Gson response model. It maps "sdkPermissions" to Property flags and "sdkConfiguration"
 * to nested video and liveness settings, and carries optional session and trace identifiers.
 */
package com.sdk.getidlib.model.entity.permisions

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.sdk.getidlib.model.entity.base.BaseResponse

data class Permissions(

    @SerializedName("sdkPermissions")
    @Expose
     var sdkPermissions: Property,

    @SerializedName("sdkConfiguration")
    @Expose
     var sdkConfiguration: SdkConfiguration?,

    @SerializedName("sessionId")
    @Expose
     var sessionId: String? = null,

    @SerializedName("traceId")
    @Expose
     var traceId: String? = null,
) : BaseResponse()
