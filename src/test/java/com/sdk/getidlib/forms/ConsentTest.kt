/*
 * Drives the consent screen in a flow of consent then thanks. It checks that agreeing is held back
 * until the box is ticked, and that the links in the consent text start view intents. Each test
 * keeps one HostRun in run, which is closed after it. clickLink finds a link by the localized
 * words it covers and returns the intent the activity then started.
 */
package com.sdk.getidlib.forms

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.ui.features.consent.ConsentFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    @Test
    fun agreeWaitsForTheTickAndLinksOpenTheBrowser() {
        run = HostRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_THANKS)))
        val consent = run.waitForScreen<ConsentFragment>()
        val root = consent.requireView()
        val accept = root.findViewById<TextView>(R.id.tvAccept)
        assertFalse(accept.isEnabled)
        // The test uses a touch tap because performClick would call the click listener even on a
        // disabled view. Idling the main looper runs anything the tap posted before the screen is
        // checked.
        tap(accept)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(run.screen() is ConsentFragment)

        val text = root.findViewById<TextView>(R.id.tvConsent)
        val terms = clickLink(text, R.string.terms_of_use)
        assertEquals(Intent.ACTION_VIEW, terms.action)
        // Both link targets are the server URL plus a fixed path, so they follow whatever address
        // run.server listens on.
        assertEquals("${run.server.url}/terms-of-use", terms.dataString)
        assertEquals("${run.server.url}/privacy-policy", clickLink(text, R.string.private_policy).dataString)

        root.findViewById<android.view.View>(R.id.ivConsent).performClick()
        assertTrue(accept.isEnabled)
        accept.performClick()
        run.waitUntil("the next screen") { run.screen() !is ConsentFragment }
    }

    /** Taps the link over the given words of the consent text; returns the intent it started. */
    private fun clickLink(text: TextView, words: Int): Intent {
        // If the words are not in the text, indexOf gives -1 and no span is found, so single()
        // throws. It also throws if two links cover that offset.
        val start = text.text.indexOf(text.context.getString(words))
        (text.text as Spanned).getSpans(start, start, ClickableSpan::class.java).single().onClick(text)
        return shadowOf(run.activity).nextStartedActivity
    }
}
