/*
 * Runs the liveness screen against a StandInServer and its websocket. The tests cover the task
 * sequence, failure and warning dialogs, the upload, and the fatal error screen when the server is
 * gone, refuses the handshake or has liveness off. start grants the camera, opens the flow and
 * waits until the configuration reply has set a session id. confirmInfoDialog clicks OK under a 20
 * s watchdog. Frames reach the library through the CameraView's frame processors, and server
 * messages are injected into the library's own WebSocketClient, found by reflection on the
 * presenter.
 */
package com.sdk.getidlib.live

import android.Manifest
import android.view.View
import android.widget.TextView
import com.otaliastudios.cameraview.CameraView
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.stubs.StandInServer
import com.sdk.getidlib.ui.features.liveness.LivenessFragment
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.java_websocket.client.WebSocketClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivenessTest {
    private lateinit var run: HostRun
    private lateinit var screen: LivenessFragment
    /**
     * root and command are getters, read afresh on each call, so waitUntil conditions see the
     * current command text.
     */
    private val root: View get() = screen.requireView()
    private val command: String get() = root.findViewById<TextView>(R.id.tvCommand).text.toString()

    @After
    fun tearDown() = run.close()

    @Test
    fun tasksRunToTheDoneDialogAndTheArtifactsAreUploaded() {
        start()
        confirmInfoDialog()
        assertEquals(View.GONE, root.findViewById<View>(R.id.frameLivenessInfoDialog).visibility)
        // The stand-in's tasks, in its order; the 1 s pause before the next task runs on the main looper.
        for (task in listOf(R.string.smile, R.string.close_eyes)) {
            run.waitUntil("the task's command") { command == screen.getString(task) }
            // Each task gets as many frames as the server counts per task. The next check then
            // waits for the command to change.
            repeat(run.server.framesPerTask) { sendPreviewFrame() }
            run.waitUntil("the task's completion") { command != screen.getString(task) }
        }
        run.waitUntil("the done dialog") { statusTitle() == screen.getString(R.string.liveness_done) }
        root.findViewById<View>(R.id.tvStatusDialogButton).performClick()
        run.waitUntil("the upload") { run.server.applications.isNotEmpty() }
        val application = run.server.applications.single()
        val fullFace = application.part("liveness-full-face")!!.bytes
        // A preview frame as the library sent it: a JPEG scaled to 400 wide.
        assertEquals(400, ImageIO.read(fullFace.inputStream()).width)
        // The stand-in's video is every frame it received, one after the other; the frames are alike.
        assertEquals(2 * run.server.framesPerTask * fullFace.size, application.part("liveness-video")!!.bytes.size)
    }

    @Test
    fun failureAndWarningShowTheirDialogsAndTheTaskIsGivenAgain() {
        start()
        confirmInfoDialog()
        run.waitUntil("the first task") { command == screen.getString(R.string.smile) }
        // Each server message is paired with the string resource its status dialog text must
        // contain.
        val messages = listOf(
            """{"messageType":"failure","errorType":"multipleFaces"}""" to R.string.please_be_alone_in_frame_error,
            """{"messageType":"warning","warning":{"warningType":"otherAction",""" +
                """"otherAction":{"detected":"turnLeft","task":"smile"}}}""" to R.string.turn_left_short
        )
        for ((message, text) in messages) {
            serverSays(message)
            // While a status dialog is up, the command dialog is INVISIBLE rather than GONE.
            assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.frameLivenessCommandDialog).visibility)
            assertTrue(root.findViewById<TextView>(R.id.tvStatusDialogDescription).text.contains(screen.getString(text)))
            root.findViewById<View>(R.id.tvStatusDialogButton).performClick()
            run.waitUntil("the task again") {
                command == screen.getString(R.string.smile) &&
                    root.findViewById<View>(R.id.frameLivenessCheckStatusDialog).visibility == View.GONE
            }
        }
    }

    @Test
    fun noReachableServerShowsTheFatalErrorScreen() {
        start()
        // With the server shut down before OK, the connect made by the click fails. The error
        // screen is then checked right after the click returns.
        run.server.shutdown()
        confirmInfoDialog()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.clLivenessError).visibility)
    }

    @Test
    fun refusedHandshakeShowsTheFatalErrorScreen() {
        // The liveness token the configuration reply carried has expired when the user confirms.
        start(StandInServer().apply { tokenLifetimeSeconds = 2 }.start())
        // The token lives 2 s; the test waits 2.5 s from here so it has surely expired before OK
        // is clicked.
        val expired = System.currentTimeMillis() + 2500
        run.waitUntil("the liveness token to expire") { System.currentTimeMillis() > expired }
        confirmInfoDialog()
        // One more second lets the refused handshake reach the UI. The status dialog must stay
        // hidden while the error screen shows.
        run.waitUntil("a second") { System.currentTimeMillis() > expired + 1000 }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.clLivenessError).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.frameLivenessCheckStatusDialog).visibility)
    }

    @Test
    fun noConfiguredServerShowsTheFatalErrorScreen() {
        // With liveness off in the server, the fatal error screen must show right after OK.
        start(StandInServer().apply { liveness = false }.start())
        confirmInfoDialog()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.clLivenessError).visibility)
    }

    @Test
    fun aLostConnectionThatCantBeRegainedShowsTheFatalErrorScreen() {
        start()
        confirmInfoDialog()
        run.waitUntil("the first task") { command == screen.getString(R.string.smile) }
        // The timeout failure opens the status dialog. The server is then shut down and the test
        // waits until the client sees its connection closed.
        serverSays("""{"messageType":"failure","errorType":"timeout"}""")
        run.server.shutdown()
        run.waitUntil("the closed connection") { !client().isOpen }
        // Trying again reconnects, which the server, now gone, refuses.
        root.findViewById<View>(R.id.tvStatusDialogButton).performClick()
        run.waitUntil("the fatal error screen") {
            root.findViewById<View>(R.id.clLivenessError).visibility == View.VISIBLE
        }
    }

    private fun start(server: StandInServer = StandInServer().start()) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        run = HostRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_LIVENESS, FlowScreens.SCREEN_THANKS)), server)
        screen = run.waitForScreen()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.frameLivenessInfoDialog).visibility)
        run.waitUntil("the configuration reply") {
            // A non-null session id marks that the configuration reply has been handled, so OK is
            // only clicked after it.
            GetIDFactory.di!!.repository.setupRepository().getSessionId() != null
        }
    }

    /**
     * The OK button connects on the main thread; should the connect never end, the click is
     * interrupted after 20 s and the test fails instead of hanging.
     */
    private fun confirmInfoDialog() {
        val main = Thread.currentThread()
        // If performClick blocks for 20 s, the watchdog interrupts the main thread. The finally
        // block interrupts the watchdog, and its catch swallows that to end the sleep quietly.
        val watchdog = thread {
            try {
                Thread.sleep(20_000)
                main.interrupt()
            } catch (_: InterruptedException) {
            }
        }
        try {
            root.findViewById<View>(R.id.ivInfoDialogAccept).performClick()
        } finally {
            watchdog.interrupt()
        }
    }

    private fun sendPreviewFrame() {
        val camera = root.findViewById<CameraView>(R.id.camera)
        Camera.frameProcessors(camera).forEach { it.process(Camera.previewFrame(640, 480)) }
    }

    private fun statusTitle() = root.findViewById<TextView>(R.id.tvStatusDialogTitle).text.toString()

    /** Hands a server message to the library's own websocket client, as its socket thread would. */
    private fun serverSays(message: String) = client().onMessage(message)

    /**
     * Two reflective hops, presenter to repository to mWebSocketClient. getDeclaredField looks
     * only on each object's own runtime class, so the fields must be declared there.
     */
    private fun client() = field(field(screen.presenter, "repository"), "mWebSocketClient") as WebSocketClient

    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
}
