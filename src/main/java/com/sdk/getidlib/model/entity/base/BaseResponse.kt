/*
 * Common status and error fields for server responses. Every field is nullable and defaults to
 * null, so any key missing from the response leaves its field null.
 */
package com.sdk.getidlib.model.entity.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Because the class is abstract, only its subclasses can be instantiated.
 */
abstract class BaseResponse(
        @SerializedName("responseCode")
        @Expose
        var responseCode: Int? = null,

        @SerializedName("errorMessage")
        @Expose
        var errorMessage: ErrorMessage? = null,

        @SerializedName("statusCode")
        @Expose
        var statusCode: String? = null
)
