/*
 * Implements the network contract by forwarding every member to one RetrofitFactory built from the
 * storage component. Because that factory is created lazily and then kept, the token manager, both
 * services and base-URL changes all act on the same instance.
 */
package com.sdk.getidlib.app.di.network

import com.sdk.getidlib.app.di.storage.StorageComponent
import com.sdk.getidlib.model.data.network.RetrofitFactory
import com.sdk.getidlib.model.data.network.token.TokenManager
import com.sdk.getidlib.model.data.service.AppJwtService
import com.sdk.getidlib.model.data.service.AppService

internal class NetworkModule(
    private val storage: StorageComponent
) : NetworkComponent {

    private val retrofitFactory: RetrofitFactory by lazy { RetrofitFactory(storage) }

    /**
     * Read from the factory on every access rather than stored here.
     */
    override val tokenManager: TokenManager
        get() = retrofitFactory.getTokenManager()

    override fun appService(): AppService = retrofitFactory.appService()

    override fun appJwtService(): AppJwtService = retrofitFactory.appJwtService()

    override fun changeBaseUrl() {
        retrofitFactory.changeBaseUrl()
    }
}
