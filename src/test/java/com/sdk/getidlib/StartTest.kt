package com.sdk.getidlib

import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.ui.features.consent.ConsentFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    @Test
    fun setupOpensTheFirstConfiguredScreen() {
        run = HostRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_THANKS)))
        run.waitForScreen<ConsentFragment>()
        run.waitUntil("permissions") { run.server.tokens.isNotEmpty() }
        assertEquals("consent", run.events.first().eventScreen?.name)
    }
}
