package com.sdk.getidlib

import android.app.Application
import androidx.fragment.app.Fragment
import com.sdk.getidlib.app.common.receivers.BroadcastReceiverListener
import com.sdk.getidlib.app.common.receivers.event.Event
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.stubs.StandInServer
import com.sdk.getidlib.ui.activity.GetIdActivity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the library as a host app does: the stand-in server, GetIDFactory.setup and the activity it
 * starts. The library's requests run on their own threads; [waitUntil] lets them and the main
 * looper run.
 */
class HostRun(
    val config: ConfigurationPreset,
    val server: StandInServer = StandInServer().start(),
    token: String? = null,
    apiKey: String = server.apiKey
) {
    val context: Application = RuntimeEnvironment.getApplication()
    val events = CopyOnWriteArrayList<Event>()
    val controller: ActivityController<GetIdActivity>
    val activity: GetIdActivity get() = controller.get()

    init {
        val listener = object : BroadcastReceiverListener {
            override fun onReceive(event: Event) {
                events.add(event)
            }
        }
        @Suppress("DEPRECATION")
        if (token == null) GetIDFactory().setup(context, apiKey, server.url, config, listener)
        else GetIDFactory().setup(context, config, token, server.url, listener)
        controller = Robolectric.buildActivity(GetIdActivity::class.java, shadowOf(context).nextStartedActivity).setup()
    }

    fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** Lets the main looper and the library's threads run until [condition] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    inline fun <reified T : Fragment> waitForScreen(): T {
        waitUntil("screen ${T::class.java.simpleName}") { screen() is T && screen()!!.isResumed }
        return screen() as T
    }

    /** Ends the flow if the test left it open, so its receiver and DI don't reach the next test. */
    fun close() {
        if (GetIDFactory.di != null && !activity.isFinishing) activity.finish()
        waitUntil("on-stop") { GetIDFactory.di == null }
        server.shutdown()
    }
}
