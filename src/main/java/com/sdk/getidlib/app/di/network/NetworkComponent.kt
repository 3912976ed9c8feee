/*
 * Contract for the network pieces handed out by dependency wiring: a token manager, two service
 * getters and a hook for changing the base URL.
 */
package com.sdk.getidlib.app.di.network

import com.sdk.getidlib.model.data.network.token.TokenManager
import com.sdk.getidlib.model.data.service.AppJwtService
import com.sdk.getidlib.model.data.service.AppService

internal interface NetworkComponent {
    val tokenManager: TokenManager

    fun appService(): AppService

    fun appJwtService(): AppJwtService

    fun changeBaseUrl()
}
