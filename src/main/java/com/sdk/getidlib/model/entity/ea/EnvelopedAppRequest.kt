/*
 * Request body pairing a jwt string with UserData; both are nullable and null by default.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class EnvelopedAppRequest(
    @SerializedName("jwt")
    @Expose
    var jwt: String? = null,

    @SerializedName("userData")
    @Expose
    var userData: UserData? = null
)
