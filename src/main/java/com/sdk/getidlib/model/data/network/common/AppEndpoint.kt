package com.sdk.getidlib.model.data.network.common

/**
 * Request paths relative to the client's base URL, all under the shared version prefix.
 */
object AppEndpoint {
    private const val SDK_VERSION = "/sdk/v1"

    const val TOKEN = "$SDK_VERSION/token"
    const val VERIFY_JWT = "$SDK_VERSION/configuration"
    const val EVENT = "$SDK_VERSION/event"
    const val DOCUMENT = "$SDK_VERSION/document"
    const val SELFIE = "$SDK_VERSION/selfie"
    const val SUPPORTED_DOCUMENTS = "$SDK_VERSION/supported-documents"
    /**
     * Same path as VERIFY_JWT; both requests go to the configuration endpoint.
     */
    const val PERMISSIONS = "$SDK_VERSION/configuration"
    const val VERIFY_DATA = "$SDK_VERSION/verify-data"
}
