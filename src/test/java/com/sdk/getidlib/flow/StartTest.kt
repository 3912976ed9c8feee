package com.sdk.getidlib.flow

import com.google.gson.JsonParser
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.stubs.StandInServer
import com.sdk.getidlib.ui.activity.GetIdActivity
import com.sdk.getidlib.ui.features.consent.ConsentFragment
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Nullable because some tests build their own server first; tearDown closes only a run that
     * was set.
     */
    private var run: HostRun? = null
    private val config = ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_THANKS))

    @After
    fun tearDown() {
        run?.close()
    }

    @Test
    fun apiKeyStartChecksTheTokenLoadsPermissionsAndCountriesAndOpensTheFirstScreen() {
        val run = HostRun(config).also { run = it }
        run.waitForScreen<ConsentFragment>()
        val repository = GetIDFactory.di!!.repository
        run.waitUntil("permissions and countries") {
            repository.setupRepository().getSessionId() != null && AppPreferences(run.context).countries!!.isNotEmpty()
        }
        val preferences = AppPreferences(run.context)
        // The only token issued is the one stored.
        assertEquals(listOf(preferences.jwt), run.server.tokens)
        // The deadline is stored only from the /sdk/v1/configuration reply (the stand-in gives an hour).
        assertTrue(preferences.tokenDeadTime > System.currentTimeMillis() + 3_500_000)
        // The liveness server is the same address with the ws scheme.
        assertEquals(run.server.url.replace("http:", "ws:"), repository.livenessRepository().getLivenessServers())
        assertTrue("Germany" in preferences.countries!!)
        assertEquals("consent", run.events.first().eventScreen?.name)
    }

    @Test
    fun tokenStartUsesTheHostsTokenAndAsksForNoOther() {
        val server = StandInServer().start()
        val hostToken = hostBackendToken(server)
        // A deadline near its end left by an earlier run must not send the library to /sdk/v1/token.
        AppPreferences(RuntimeEnvironment.getApplication()).tokenDeadTime = System.currentTimeMillis() + 60_000
        val run = HostRun(config, server, token = hostToken).also { run = it }
        run.waitForScreen<ConsentFragment>()
        // The stand-in records an event only under a live bearer token, and the host's is the only one.
        run.waitUntil("the started event at the server") { server.events.isNotEmpty() }
        // The library asked for no token of its own.
        assertEquals(listOf(hostToken), server.tokens)
        assertEquals(hostToken, JsonParser.parseString(server.events.first().json).asJsonObject["jwt"].asString)
        assertEquals(hostToken, AppPreferences(run.context).jwt)
    }

    @Test
    fun setupWithoutAPresetStartsAnEmptyFlow() {
        val server = StandInServer().start()
        val context = RuntimeEnvironment.getApplication()
        // Null arguments leave no preset, so the flow is empty.
        @Suppress("DEPRECATION")
        GetIDFactory().setup(context, server.apiKey, server.url, null, null)
        // Picks up the activity that setup started.
        val activity = Robolectric.buildActivity(GetIdActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        // One 10-second deadline bounds both waits.
        val end = System.currentTimeMillis() + 10_000
        while (AppPreferences(context).countries!!.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            // Lets the background requests run between passes of the main looper.
            Thread.sleep(5)
        }
        assertTrue(AppPreferences(context).countries!!.isNotEmpty())
        // An empty flow pushes no screen.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        activity.finish()
        // Finishing clears the DI; waits for that before the server goes down.
        while (GetIDFactory.di != null && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper()
        server.shutdown()
    }

    @Test
    fun aWrongApiKeyShowsTheErrorToastAndEndsNoThread() {
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from any thread; the previous handler is put back in finally so
        // later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            val run = HostRun(config, apiKey = "mistyped-key").also { run = it }
            // The first screen opens once the countries request has failed.
            run.waitForScreen<ConsentFragment>()
            assertEquals("Ooops: Something else went wrong", ShadowToast.getTextOfLatestToast())
            // A wrong key gets no token.
            assertTrue(run.server.tokens.isEmpty())
            run.close()
            // Already closed here, so tearDown does not close it again.
            this.run = null
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun anInteractiveGalleryDocumentConfigWithoutTheDocumentStepStarts() {
        // Passes when the first screen opens at all.
        val preset = config.copy(countryDocumentConfig = CountryDocumentConfig(interactiveDocumentStep = true))
        run = HostRun(preset)
        run!!.waitForScreen<ConsentFragment>()
    }

    @Test
    fun failingSupportedDocumentsShowTheirErrorAsAToast() {
        // "XX" is not a country code the server knows.
        val preset = config.copy(countryDocumentConfig = CountryDocumentConfig(acceptableCountries = listOf("XX")))
        val run = HostRun(preset).also { run = it }
        run.waitForScreen<ConsentFragment>()
        // The toast follows the first screen, so it is waited for.
        run.waitUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("XX - country code not found", ShadowToast.getTextOfLatestToast())
    }
}

/** What a host's backend does: asks the server for a token with its API key. */
fun hostBackendToken(server: StandInServer): String {
    // The token request has an empty POST body.
    val request = Request.Builder().url(server.url + "/sdk/v1/token")
        .header("apikey", server.apiKey).post(ByteArray(0).toRequestBody()).build()
    return OkHttpClient().newCall(request).execute().use {
        JsonParser.parseString(it.body!!.string()).asJsonObject["token"].asString
    }
}
