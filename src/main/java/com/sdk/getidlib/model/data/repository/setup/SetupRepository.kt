/*
 * Declares the contract for SDK setup values: API key, base domain, colour design, locale, SDK
 * version, device id, session and trace ids, and metadata extensions. It also declares a suspend
 * fetch of permissions.
 */
package com.sdk.getidlib.model.data.repository.setup

import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.model.entity.ea.Extension
import com.sdk.getidlib.model.entity.permisions.Permissions
import java.util.Locale
import retrofit2.Response

interface SetupRepository {

    fun setApiKey(apiKey: String)

    fun getApiKey(): String

    fun setBaseUrl(baseUrl: String)

    fun getBaseUrl(): String

    fun setupDesign(design: DesignColorSchema?)

    fun getDesign(): DesignColorSchema?

    suspend fun getPermissions(): Response<Permissions>?

    fun addMetadata(version: String?, locale: Locale?, deviceId: String?)

    /**
     * Returns the locale as a string, not as the Locale object passed to addMetadata.
     */
    fun getLocale(): String?

    fun getSdkVersion(): String?

    fun getDeviceId(): String?

    fun getSessionId(): String?

    fun getTraceId(): String?

    fun addExtensions(extensions: List<Extension>)

    fun getExtensions(): List<Extension>?

    fun setIds(sessionId: String, traceId: String)
}
