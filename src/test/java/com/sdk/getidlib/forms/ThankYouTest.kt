/*
 * Checks the thank-you screen. A configured title replaces the default, while the description and
 * button text fall back to string resources. Back is ignored there, and the button finishes the
 * activity. After done, the test waits for an "on-stop" common event in run.events and then
 * expects GetIDFactory.di to be cleared.
 */
package com.sdk.getidlib.forms

import android.widget.TextView
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.receivers.event.EventType
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.thank_you.ThankYouConfig
import com.sdk.getidlib.ui.features.thank_you.ThankYouFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThankYouTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    @Test
    fun thanksShowsConfiguredOrDefaultTextsAndDoneEndsTheFlow() {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_THANKS),
            thankYouConfig = ThankYouConfig(title = "All set, Anna")
        ))
        run.passConsent()
        val thanks = run.waitForScreen<ThankYouFragment>().requireView()
        fun text(id: Int) = thanks.findViewById<TextView>(id).text.toString()
        assertEquals("All set, Anna", text(R.id.tvTitle))
        assertEquals(run.context.getString(R.string.verification_results), text(R.id.tvShortDescription))
        assertEquals(run.context.getString(R.string.done), text(R.id.tvAccept))

        // Back must neither leave the screen nor start finishing the activity; only the button
        // ends the flow.
        run.activity.onBackPressed()
        assertTrue(run.screen() is ThankYouFragment)
        assertFalse(run.activity.isFinishing)

        thanks.findViewById<TextView>(R.id.tvAccept).performClick()
        assertTrue(run.activity.isFinishing)
        run.waitUntil("on-stop") { run.events.any { it.eventType == EventType.EVENT_COMMON && it.eventCommon?.event == "on-stop" } }
        // Once the flow has ended, di is null, so any GetIDFactory.di!! after this point would
        // throw.
        assertNull(GetIDFactory.di)
    }
}
