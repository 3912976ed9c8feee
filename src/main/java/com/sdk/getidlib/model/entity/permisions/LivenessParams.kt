/*
 * Gson model for a JSON "servers" string array, which stays null when the key is absent.
 */
package com.sdk.getidlib.model.entity.permisions

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LivenessParams(

    @SerializedName("servers")
    @Expose
     var servers: List<String>? = null
)
