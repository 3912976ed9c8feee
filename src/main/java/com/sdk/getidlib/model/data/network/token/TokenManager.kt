/*
 * Hands out a JWT, or null when none is available, and clears stored state.
 */
package com.sdk.getidlib.model.data.network.token

internal interface TokenManager {
    fun getJwt(): String?
    fun clear()
}
