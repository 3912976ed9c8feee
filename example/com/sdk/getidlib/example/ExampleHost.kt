package com.sdk.getidlib.example

import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.receivers.BroadcastReceiverListener
import com.sdk.getidlib.app.common.receivers.event.Event
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.stubs.StandInServer
import com.sdk.getidlib.ui.activity.GetIdActivity
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The example host app, run under Robolectric with `mvn -B -ntp test -Dtest=ExampleHost`: it starts
 * the stand-in servers, starts the library the way a host app does, with every flow screen in the
 * preset, and prints the screen the library shows and each event it sends to the host.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        val server = StandInServer().start()
        val context = RuntimeEnvironment.getApplication()
        // Every FlowScreens value is in the preset, so the run passes every screen the library
        // has.
        val config = ConfigurationPreset(
            flowItems = FlowScreens.values().toList(),
            formConfig = FormConfig(
                formFields = mapOf(
                    "Personal data" to arrayListOf(
                        FormField(title = "First name", name = "firstName"),
                        FormField(title = "Email", name = "email")
                    )
                )
            )
        )

        // The listener prints each event the library sends to the host, in the order they arrive.
        @Suppress("DEPRECATION")
        GetIDFactory().setup(context, server.apiKey, server.url, config, object : BroadcastReceiverListener {
            override fun onReceive(event: Event) {
                println("event: $event")
            }
        })

        // The library opened its activity; Robolectric is the device that shows it.
        val started = shadowOf(context).nextStartedActivity
        // The activity is built from the intent the library started, so its url, apiKey and
        // configuration extras reach onCreate.
        val activity = Robolectric.buildActivity(GetIdActivity::class.java, started).setup().get()
        var shown: String? = null
        // 300 rounds of 10 ms: the main looper's clock moves 3 s in all, and the real sleep gives
        // background work time to post back.
        repeat(300) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
            val screen = activity.supportFragmentManager.findFragmentById(R.id.container)?.javaClass?.simpleName
            // Only changes are printed, so each screen shows up once per visit.
            if (screen != shown) {
                shown = screen
                println("screen: $screen")
            }
        }
        server.shutdown()
    }
}
