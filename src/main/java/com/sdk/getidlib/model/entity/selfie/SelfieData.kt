/*
 * Holds a selfie check result that Gson reads from the JSON keys found, externalError and
 * errorCode, alongside whatever BaseResponse adds.
 */
package com.sdk.getidlib.model.entity.selfie

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.sdk.getidlib.model.entity.base.BaseResponse

/**
 * Every field defaults to null. A missing key stays null, and because found is a nullable Boolean,
 * an absent result can be told apart from false.
 */
class SelfieData(@SerializedName("found")
                 @Expose
                 var found: Boolean? = null,
                 @SerializedName("externalError")
                 @Expose
                 var externalError: String? = null,
                 @SerializedName("errorCode")
                 @Expose
                 var errorCode: String? = null) : BaseResponse()
