/*
 * Gson model of permission flags. Omitted booleans stay null rather than false. livenessParams
 * nests a server list, and maxVideoDuration is a nullable integer.
 */
package com.sdk.getidlib.model.entity.permisions

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Property (
    @SerializedName("videoRecording")
    @Expose
     var videoRecording: Boolean? = null,

    @SerializedName("liveness")
    @Expose
     var liveness: Boolean? = null,

    @SerializedName("livenessParams")
    @Expose
     var livenessParams: LivenessParams? = null,

    @SerializedName("maxVideoDuration")
    @Expose
     var maxVideoDuration: Int? = null,
)
