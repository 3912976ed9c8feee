/*
 * Stores and returns SDK setup values by reading and writing fields of an injected AppSetupState.
 * It uses NetworkComponent for the base URL change, the JWT and the permissions request. Setters
 * overwrite the previous value without any checks. The session id, trace id and SDK version set
 * here are the same fields that PhotoRepositoryImpl.checkSelfie reads from its AppSetupState.
 */
package com.sdk.getidlib.model.data.repository.setup

import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.model.data.cache.runtime.AppSetupState
import com.sdk.getidlib.model.entity.ea.Extension
import com.sdk.getidlib.model.entity.permisions.Permissions
import java.util.Locale
import retrofit2.Response

internal class SetupRepositoryImpl(
    private val networkComponent: NetworkComponent,
    private val setupState: AppSetupState
) : SetupRepository {

    override fun setApiKey(apiKey: String) {
        setupState.API_KEY = apiKey
    }

    override fun getApiKey(): String {
        return setupState.API_KEY
    }

    /**
     * The domain is written to setup state before changeBaseUrl runs; that call takes no argument.
     */
    override fun setBaseUrl(baseUrl: String) {
        setupState.GET_ID_SDK_DOMAIN = baseUrl
        networkComponent.changeBaseUrl()
    }

    override fun setupDesign(design: DesignColorSchema?) {
        setupState.design = design
    }

    override fun getDesign(): DesignColorSchema? {
        return setupState.design
    }

    override fun getBaseUrl(): String {
        return setupState.GET_ID_SDK_DOMAIN
    }

    /**
     * The JWT may be null and is passed to getPermissions unchanged.
     */
    private fun getToken(): String? {
        return networkComponent.tokenManager.getJwt()
    }

    override suspend fun getPermissions(): Response<Permissions>? {
        return networkComponent.appService().getPermissions(getToken())
    }

    override fun addMetadata(version: String?, locale: Locale?, deviceId: String?) {
        setupState.sdkVersion = version
        // A null locale becomes the string "null" through Kotlin's nullable toString, while
        // Locale("en", "US") is stored as "en_US".
        setupState.locale = locale.toString()
        setupState.deviceId = deviceId
    }

    override fun getSdkVersion(): String? {
        return setupState.sdkVersion
    }

    override fun getDeviceId(): String? {
        return setupState.deviceId
    }

    override fun getSessionId(): String? {
        return setupState.sessionId
    }

    override fun getTraceId(): String? {
        return setupState.traceId
    }

    override fun getLocale(): String? {
        return setupState.locale
    }

    override fun addExtensions(extensions: List<Extension>) {
        setupState.metadataExtensions = extensions
    }

    override fun getExtensions(): List<Extension>? {
        return setupState.metadataExtensions
    }

    /**
     * Both ids are replaced together, so neither keeps a value from an earlier call.
     */
    override fun setIds(sessionId: String, traceId: String) {
        setupState.sessionId = sessionId
        setupState.traceId = traceId
    }
}
