package com.sdk.getidlib.live

import android.Manifest
import android.view.View
import android.widget.TextView
import com.otaliastudios.cameraview.CameraView
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.ui.features.liveness.LivenessFragment
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivenessTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    @Test
    fun unreachable() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        run = HostRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_LIVENESS, FlowScreens.SCREEN_THANKS)))
        val screen = run.waitForScreen<LivenessFragment>()
        val root = screen.requireView()
        run.waitUntil("configuration") { run.server.tokens.isNotEmpty() }
        val t0 = System.currentTimeMillis(); run.waitUntil("x") { System.currentTimeMillis() - t0 > 1000 }
        run.server.shutdown()
        println("CLICK")
        root.findViewById<View>(R.id.ivInfoDialogAccept).performClick()
        println("CLICKED")
        run.waitUntil("fatal") { root.findViewById<View>(R.id.clLivenessError).visibility == View.VISIBLE }
        val t1 = System.currentTimeMillis(); run.waitUntil("x") { System.currentTimeMillis() - t1 > 2000 }
        println("END")
    }

    @Test
    fun refused() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        run = HostRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_LIVENESS, FlowScreens.SCREEN_THANKS)),
            com.sdk.getidlib.stubs.StandInServer().apply { tokenLifetimeSeconds = 3 }.start())
        val screen = run.waitForScreen<LivenessFragment>()
        val root = screen.requireView()
        run.waitUntil("configuration") { run.server.tokens.isNotEmpty() }
        val t0 = System.currentTimeMillis(); run.waitUntil("x") { System.currentTimeMillis() - t0 > 3500 }
        println("CLICK")
        root.findViewById<View>(R.id.ivInfoDialogAccept).performClick()
        println("CLICKED")
        run.waitUntil("fatal") { root.findViewById<View>(R.id.clLivenessError).visibility == View.VISIBLE }
        val t1 = System.currentTimeMillis(); run.waitUntil("x") { System.currentTimeMillis() - t1 > 2000 }
        println("END")
    }

    @Test
    fun tasksAreDoneAndArtifactsUploaded() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        run = HostRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_LIVENESS, FlowScreens.SCREEN_THANKS)))
        val screen = run.waitForScreen<LivenessFragment>()
        val root = screen.requireView()
        val camera = root.findViewById<CameraView>(R.id.camera)
        run.waitUntil("configuration") { run.server.tokens.isNotEmpty() }
        val t0 = System.currentTimeMillis(); run.waitUntil("x") { System.currentTimeMillis() - t0 > 1000 }
        println("info " + root.findViewById<View>(R.id.frameLivenessInfoDialog).visibility)
        root.findViewById<View>(R.id.ivInfoDialogAccept).performClick()
        println("processors " + Camera.frameProcessors(camera))
        listOf(R.string.smile, R.string.close_eyes).forEach { command ->
            run.waitUntil("task") { root.findViewById<TextView>(R.id.tvCommand).text == screen.getString(command) }
            println("command " + root.findViewById<TextView>(R.id.tvCommand).text)
            repeat(5) { Camera.frameProcessors(camera).forEach { p -> p.process(Camera.previewFrame(640, 480)) } }
            run.waitUntil("good", 5000) { root.findViewById<TextView>(R.id.tvCommand).text.toString().let { it.contains("Good") || it.contains("Nice") || it.contains("Excellent") || it.contains("Almost") } }
            println("command " + root.findViewById<TextView>(R.id.tvCommand).text)
        }
        run.waitUntil("done") { root.findViewById<View>(R.id.frameLivenessCheckStatusDialog).visibility == View.VISIBLE }
        println("status " + root.findViewById<TextView>(R.id.tvStatusDialogTitle).text)
        root.findViewById<View>(R.id.tvStatusDialogButton).performClick()
        run.waitUntil("upload") { run.server.applications.isNotEmpty() }
        println(run.server.applications[0].parts.map { it.name + ":" + it.bytes.size })
    }
}
