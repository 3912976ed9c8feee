/*
 * Checks when the token manager keeps, replaces or drops its JWT, against a StandInServer started
 * for each test instance. The library's storage is pointed at that server's URL and API key. The
 * token and its deadline (epoch milliseconds) are planted in the preferences. server.tokens, which
 * lists the tokens the server issued, then shows whether and how often a request went out.
 */
package com.sdk.getidlib.model.data.network.token

import com.sdk.getidlib.app.common.objects.Const
import com.sdk.getidlib.app.di.storage.StorageModule
import com.sdk.getidlib.flow.hostBackendToken
import com.sdk.getidlib.model.data.network.RetrofitFactory
import com.sdk.getidlib.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The token manager the library's requests take their token from, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TokenManagerImplTest {
    private val server = StandInServer().start()
    private val storage = StorageModule(RuntimeEnvironment.getApplication()).apply {
        setupState.GET_ID_SDK_DOMAIN = server.url
        setupState.API_KEY = server.apiKey
    }
    private val preferences = storage.preferences
    private val tokenManager = RetrofitFactory(storage).getTokenManager()
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun aStoredTokenFarFromItsDeadlineIsUsedWithoutARequest() {
        preferences.jwt = "stored"
        // A deadline two hours ahead counts as far enough, so the stored token comes back and no
        // token is issued.
        preferences.tokenDeadTime = System.currentTimeMillis() + 2 * hour
        assertEquals("stored", tokenManager.getJwt())
        assertTrue(server.tokens.isEmpty())
    }

    @Test
    fun aTokenNearItsDeadlineOrMissingIsReplaced() {
        preferences.jwt = "stored"
        // Ten minutes ahead counts as near, so one new token is fetched and replaces the stored
        // one.
        preferences.tokenDeadTime = System.currentTimeMillis() + 10 * 60_000
        val replaced = tokenManager.getJwt()
        assertEquals(server.tokens.single(), replaced)
        assertTrue(preferences.tokenDeadTime > System.currentTimeMillis() + hour - 60_000)

        // After clear() nothing is stored, so the next call fetches again; the server's list then
        // holds both tokens in order.
        tokenManager.clear()
        val fetched = tokenManager.getJwt()
        assertEquals(listOf(replaced, fetched), server.tokens)
    }

    @Test
    fun aFailedTokenRequestGivesNull() {
        storage.setupState.API_KEY = "unknown"
        assertNull(tokenManager.getJwt())
        assertNull(preferences.jwt)
    }

    @Test
    fun aHostsTokenIsCheckedAndKeptAndAnUnknownOneIsRefused() {
        val hostToken = hostBackendToken(server)
        preferences.jwt = hostToken
        // NOT_VALID_VALUE as the deadline makes the manager check the host's token rather than
        // trust it.
        preferences.tokenDeadTime = Const.NOT_VALID_VALUE
        assertEquals(hostToken, tokenManager.getJwt())
        assertTrue(preferences.tokenDeadTime > System.currentTimeMillis() + hour - 60_000)
        // Only the host's own token is listed, so the check issued no new token.
        assertEquals(listOf(hostToken), server.tokens)

        preferences.jwt = "unknown"
        preferences.tokenDeadTime = Const.NOT_VALID_VALUE
        // A token the server never issued is refused, and getJwt gives null.
        assertNull(tokenManager.getJwt())
    }
}
