/*
 * Builds the SDK's request paths as compile-time constants under one shared base path. VERIFY_JWT
 * and PERMISSIONS resolve to the same configuration path, so both name one endpoint.
 */
package com.sdk.getidlib.model.data.network.common

object AppEndpoint {
    private const val API_BASE_PATH = "/sdk/v1"

    const val TOKEN = "$API_BASE_PATH/token"
    const val VERIFY_JWT = "$API_BASE_PATH/configuration"
    const val EVENT = "$API_BASE_PATH/event"
    const val DOCUMENT = "$API_BASE_PATH/document"
    const val SELFIE = "$API_BASE_PATH/selfie"
    const val SUPPORTED_DOCUMENTS = "$API_BASE_PATH/supported-documents"
    const val PERMISSIONS = "$API_BASE_PATH/configuration"
    const val VERIFY_DATA = "$API_BASE_PATH/verify-data"
}
