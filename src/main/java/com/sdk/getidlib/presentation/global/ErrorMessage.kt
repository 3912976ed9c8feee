package com.sdk.getidlib.presentation.global

import com.google.gson.GsonBuilder
import com.sdk.getidlib.model.entity.base.BaseErrorResponse
import okhttp3.ResponseBody

/**
 * Reads the shared error fields from an error body; throws when there is no body.
 */
fun getErrorMessage(errorBody: ResponseBody?): BaseErrorResponse =
    GsonBuilder().create().fromJson(errorBody!!.string(), BaseErrorResponse::class.java)
