package com.sdk.getidlib.flow

import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonParser
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.receivers.event.Event
import com.sdk.getidlib.app.common.receivers.event.EventType
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.entity.events.EventCommon
import com.sdk.getidlib.ui.features.consent.ConsentFragment
import com.sdk.getidlib.ui.features.thank_you.ThankYouFragment
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * Consent then thank-you; a Loading screen goes in between during the flow.
     */
    private val run = HostRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_THANKS)))

    @After
    fun tearDown() = run.close()

    @Test
    fun aWholeFlowTellsTheHostAndTheServerAndEndsWithOnStop() {
        val consent = run.waitForScreen<ConsentFragment>()
        val setup = GetIDFactory.di!!.repository.setupRepository()
        // Consent is given only once the session id is set, since the completed event's metadata
        // carries it.
        run.waitUntil("permissions") { setup.getSessionId() != null }
        // The tick enables the agree button.
        consent.requireView().findViewById<View>(R.id.ivConsent).performClick()
        consent.requireView().findViewById<View>(R.id.tvAccept).performClick()

        // Agree before thank-you uploads first (Loading), then shows thank-you.
        val thankYou = run.waitForScreen<ThankYouFragment>()
        // Exactly one application upload comes before thank-you.
        val application = run.server.applications.single()
        thankYou.requireView().findViewById<View>(R.id.tvAccept).performClick()
        run.waitUntil("on-stop") { run.events.any { it.eventCommon?.event == "on-stop" } }

        assertTrue(run.activity.isFinishing)
        // The library's DI is cleared on stop.
        assertNull(GetIDFactory.di)
        val screenEvents = listOf(
            "consent" to "started", "consent" to "completed", "loading" to "started",
            "thank-you" to "started", "thank-you" to "completed"
        )
        // Locally the screen events keep their order.
        assertEquals(screenEvents, run.events.mapNotNull { it.eventScreen }.map { it.name to it.stepPhase })
        assertEquals(application.id, run.events.single { it.eventType == EventType.EVENT_ID_APPLICATION }.value)
        assertEquals("on-stop", run.events.last().eventCommon?.event)

        // Server events may arrive in any order, so both lists are sorted; Pair is not Comparable,
        // hence toString.
        run.waitUntil("the events at the server") { run.server.events.size == screenEvents.size }
        assertEquals(screenEvents.sortedBy { it.toString() }, run.server.events.map { it.name to it.stepPhase }.sortedBy { it.toString() })
        val completed = run.server.events.single { it.name == "consent" && it.stepPhase == "completed" }
        val metadata = JsonParser.parseString(completed.json).asJsonObject.getAsJsonObject("metadata")
        // The stand-in's configuration reply carries random UUIDs as the ids.
        assertNotEquals(UUID.fromString(metadata["sessionId"].asString), UUID.fromString(metadata["traceId"].asString))

        // The host's receiver is gone after on-stop.
        val count = run.events.size
        // A broadcast on the same action after on-stop must not be counted.
        val late = Event(EventType.EVENT_COMMON, EventCommon("late"), null, null)
        LocalBroadcastManager.getInstance(run.context).sendBroadcast(Intent("event_data").putExtra("data", late))
        // Delivers any queued broadcast before the count is compared.
        ShadowLooper.idleMainLooper()
        assertEquals(count, run.events.size)
    }
}
