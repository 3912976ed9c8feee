/*
 * Builds the header pairs for every outgoing request. The API-key variant keeps the schema header
 * first and appends the key header after it, so callers get both.
 */
package com.sdk.getidlib.model.data.network

import com.sdk.getidlib.app.common.objects.Const
import com.sdk.getidlib.model.data.service.ServiceParams

/**
 * Headers every request carries, as name to value.
 */
internal class RequestUtilsOptions {

    fun getRequestHeaders(): List<Pair<String, String>> =
        listOf("schema-version" to Const.SDK_API_SCHEMA)

    fun getRequestHeadersWithApiKey(apiKey: String): List<Pair<String, String>> =
        getRequestHeaders() + (ServiceParams.API_KEY to apiKey)
}
