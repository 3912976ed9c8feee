/*
 * Keeps one JWT in preferences with a computed deadline and hands it out while it stays valid.
 * getJwt takes one of three paths. It reuses a stored token whose deadline is far enough ahead. It
 * asks the server for the lifetime of a stored token that has no deadline yet. Otherwise it
 * fetches a fresh token and verifies it. Verification stores now plus expiresIn seconds as the
 * deadline, and only then saves the token. Network errors while fetching a fresh token are logged
 * and give null.
 */
package com.sdk.getidlib.model.data.network.token

import android.util.Log
import com.sdk.getidlib.app.common.objects.Const
import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.model.data.service.JwtService
import com.sdk.getidlib.model.entity.jwt.JwtResponse
import com.sdk.getidlib.model.entity.jwt.TimeToExpiredResponse
import java.util.Calendar
import retrofit2.HttpException
import retrofit2.Response

internal class TokenManagerImpl(
        private val preferences: AppPreferences,
        private val jwtService: JwtService) : TokenManager {

    // Requests at the start ask at the same time; one token serves them all.
    @Synchronized
    override fun getJwt(): String? {
        // A stored token counts as valid only if its deadline lies more than TOKEN_VALIDATION_TIME
        // ahead, so a token due to expire within 50 minutes is replaced.
        return if (isTokenValid()) {
            preferences.jwt
        } else if (preferences.jwt != null && preferences.tokenDeadTime == Const.NOT_VALID_VALUE) {
            // A token handed in by the host has no deadline yet; the server tells it.
            saveAndCheckExpired(JwtResponse(preferences.jwt))
        } else {
            // This branch also covers a stored token whose deadline has passed or falls inside the
            // margin.
            handleToken()
        }
    }

    override fun clear() {
        preferences.clear()
    }

    private fun handleToken(): String? {
        var tokenResponse: String? = null
        try {
            // execute blocks the caller's thread, and the @Synchronized lock stays held for the
            // whole round trip, so other callers wait and then reuse the saved token.
            val request = jwtService.getJwt().execute()
            val response = handleRequest(request)
            // A missing or blank token saves nothing and leaves the result null.
            if (response?.token?.isNotBlank() == true) {
                tokenResponse = saveAndCheckExpired(response)
            }
        } catch (e: HttpException) {
            Log.e("request", e.message, e)
        } catch (e: Throwable) {
            Log.e("request", e.message, e)
        }
        return tokenResponse
    }

    private fun saveAndCheckExpired(jwtResponse: JwtResponse): String? {
        var tokenResponse: String? = null
        // Both callers check the token before calling: getJwt requires preferences.jwt to be
        // non-null and handleToken requires a non-blank token.
        val request = jwtService.verifyJwt(jwtResponse.token!!).execute()
        val response = handleRequest(request)

        if (response != null) {
            val isValid = saveTokenExpireTime(response)
            // Without expiresIn, neither deadline nor token is written and null comes back; a host
            // token then keeps its missing deadline and is sent for verification again on the next
            // call.
            if (isValid) {
                preferences.jwt = jwtResponse.token
                tokenResponse = jwtResponse.token
            }
        }
        return tokenResponse
    }

    private fun saveTokenExpireTime(response: TimeToExpiredResponse): Boolean {
        if (response.expiresIn == null) return false
        saveTokenValidationTime(response.expiresIn!!)
        return true
    }

    private fun saveTokenValidationTime(expiresIn: Int) {
        preferences.tokenDeadTime = getTokenDeadTimeInMillis(expiresIn)
    }

    private fun getTokenDeadTimeInMillis(expiresIn: Int): Long {
        // For example, expiresIn 3600 gives a deadline 3,600,000 ms ahead, and isTokenValid
        // accepts that token only for the first 600,000 ms, because of the 3,000,000 ms margin.
        val expiresInMillis = 1000L * expiresIn
        return getCurrentTimeInMillis() + expiresInMillis
    }

    private fun isTokenValid(): Boolean {
        // The inner return leaves the function directly with false; the comparison runs only for a
        // stored token.
        return if (preferences.jwt == null) return false
            else preferences.tokenDeadTime > getCurrentTimeInMillis() + TOKEN_VALIDATION_TIME
    }

    private fun getCurrentTimeInMillis(): Long {
        return Calendar.getInstance().time.time
    }

    companion object {
        //50 min
        private const val TOKEN_VALIDATION_TIME = 3000000L
    }

    /**
     * Gives the body only for a 2xx status with a non-null body; any other status or exception
     * gives null.
     */
    private fun <A : Any> handleRequest(response: Response<A>): A? {
        return try {
            if (response.isSuccessful && response.body() != null) {
                response.body()!!
            } else {
                null
            }
        } catch (e: HttpException) {
            Log.e("token", e.message, e)
            null
        } catch (e: Throwable) {
            Log.e("token", e.message, e)
            null
        }
    }
}
