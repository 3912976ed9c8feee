package com.sdk.getidlib.live

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.otaliastudios.cameraview.CameraView
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.forms.passConsent
import com.sdk.getidlib.model.app.video_recording.VideoRecordingConfig
import com.sdk.getidlib.ui.features.consent.ConsentFragment
import com.sdk.getidlib.ui.features.video_recording.VideoRecordingFragment
import com.sdk.getidlib.ui.features.video_recording.VideoRecordingPreviewFragment
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoRecordingTest {
    /**
     * Set by each test; tearDown reads it, so it must be assigned before the test ends.
     */
    private lateinit var run: HostRun
    /**
     * Filled by the create listener in creation order; the preview check takes the last entry as
     * the player the preview screen made.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @After
    fun tearDown() = run.close()

    @Test
    fun recordingIsLimitedPreviewedRetakenAndUploaded() {
        // Both permissions are granted before HostRun starts the flow, so the recording screen
        // finds camera and microphone already allowed.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Every MediaPlayer created from here on is recorded, including those made after a retake.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // A duration of 3 is the recording limit in seconds; the thanks screen follows so the flow
        // has somewhere to go after the upload.
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_VIDEO_RECORDING, FlowScreens.SCREEN_THANKS),
            videoRecordingConfig = VideoRecordingConfig(readableText = "I agree to be verified", duration = 3)
        ))
        var root = run.waitForScreen<VideoRecordingFragment>().requireView()
        assertEquals("I agree to be verified", root.findViewById<TextView>(R.id.tvReadableText).text.toString())

        // Held down, the button records until the configured 3 s are over.
        touch(root, MotionEvent.ACTION_DOWN)
        idle(1100)
        // Counting down whole seconds; the camera's own threads may move the clock a few ms past a tick.
        assertTrue(root.findViewById<TextView>(R.id.progress_text).text.toString() in listOf("00:02", "00:01"))
        // At 1100 ms the recording is still running, so the button that opens the preview stays
        // hidden.
        assertEquals(View.GONE, root.findViewById<View>(R.id.btnVideoRecorded).visibility)
        // This adds 2000 ms, bringing the total to 3100 ms. That is past the 3 s limit, so the
        // recording has stopped without a release and the button shows.
        idle(2000)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.btnVideoRecorded).visibility)
        // The file is written and handed over only after the button shows, and before the click
        // that opens the preview.
        val first = recorded(root, byteArrayOf(1, 2, 3))
        root.findViewById<View>(R.id.btnVideoRecorded).performClick()
        var preview = run.waitForScreen<VideoRecordingPreviewFragment>().requireView()
        // The preview opened its player on the recorded file's path, compared as a Robolectric
        // DataSource.
        assertEquals(DataSource.toDataSource(first.absolutePath), players.last().dataSource)

        preview.findViewById<View>(R.id.tvRetake).performClick()
        // The retake builds a new view, so root is looked up again; views from the first pass are
        // no longer used.
        root = run.waitForScreen<VideoRecordingFragment>().requireView()
        // Released early this time.
        touch(root, MotionEvent.ACTION_DOWN)
        idle(1000)
        // Released at 1000 ms, before the 3 s limit, so the stop comes from the touch rather than
        // the countdown.
        touch(root, MotionEvent.ACTION_UP)
        // Both calls write the same path, so these two bytes replace the first recording's three;
        // first and second name one file.
        val second = recorded(root, byteArrayOf(4, 5))
        root.findViewById<View>(R.id.btnVideoRecorded).performClick()
        preview = run.waitForScreen<VideoRecordingPreviewFragment>().requireView()
        preview.findViewById<View>(R.id.tvUseVideo).performClick()
        // Using the video shows the finish panel over the preview rather than leaving the screen.
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.clVideoRecordingFinish).visibility)
        // Back from the background, the preview's surface is made again over the released player.
        val surface = shadowOf(preview.findViewById<SurfaceView>(R.id.ivPreviewVideo)).fakeSurfaceHolder
        surface.callbacks.forEach { it.surfaceCreated(surface) }
        preview.findViewById<View>(R.id.ivVideoRecordedFinishNext).performClick()
        run.waitUntil("the upload") { run.server.applications.isNotEmpty() }
        // single() also requires exactly one application. Its selfie-video part must hold the
        // bytes {4, 5} now in the file.
        assertArrayEquals(second.readBytes(), run.server.applications.single().part("selfie-video")!!.bytes)
    }

    @Test
    fun leavingMidRecordingStopsTheCountdown() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Consent comes before recording, so going back from the recording screen lands on the
        // consent screen.
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_VIDEO_RECORDING, FlowScreens.SCREEN_THANKS),
            videoRecordingConfig = VideoRecordingConfig(duration = 3)
        ))
        run.passConsent()
        touch(run.waitForScreen<VideoRecordingFragment>().requireView(), MotionEvent.ACTION_DOWN)
        // The back press comes 1100 ms into the 3 s countdown, while about two ticks are still
        // due.
        idle(1100)
        run.activity.onBackPressed()
        run.waitForScreen<ConsentFragment>()
        // The countdown's next ticks fall after the screen's view has gone.
        idle(2000)
    }

    /** The camera writes the recording where the screen asked for it and hands it over. */
    private fun recorded(root: View, bytes: ByteArray): File {
        // The file sits in filesDir under VideoRecordingFragment.VIDEO_NAME, and writeBytes
        // replaces any earlier contents.
        val file = File(run.context.filesDir, VideoRecordingFragment.VIDEO_NAME).apply { writeBytes(bytes) }
        // Registers media info for this path (3000 ms long, no preparation delay), so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        Camera.takeVideo(root.findViewById<CameraView>(R.id.camera_video_recording), file)
        return file
    }

    private fun touch(root: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both the current uptime, at (0, 0). The event goes straight
        // to btnCapture rather than through the screen.
        root.findViewById<View>(R.id.btnCapture).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0f, 0f, 0))
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due within
     * that span.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
