/*
 * Tests the selfie screen. The cases are capture, check, preview, retake and upload; skipping the
 * guidelines; a Turkish default locale; and a camera permission granted later in the settings.
 * Pictures reach the library through Camera.takePicture, which calls the CameraView's listeners.
 * faceColour names a pixel's strongest channel, so the red or green oval drawn into a picture can
 * be recognised in the preview and in the uploaded file.
 */
package com.sdk.getidlib.live

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.otaliastudios.cameraview.CameraView
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.model.app.selfie.SelfieConfig
import com.sdk.getidlib.ui.features.guideline.SelfieGuidelineFragment
import com.sdk.getidlib.ui.features.selfie.SelfieFragment
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelfieTest {
    private lateinit var run: HostRun

    /** The selfie screen first, with no guideline screen before it. */
    private val withoutGuidelines = ConfigurationPreset(
        flowItems = listOf(FlowScreens.SCREEN_SELFIE, FlowScreens.SCREEN_THANKS),
        selfieConfig = SelfieConfig(isShowGuidelines = false)
    )

    @After
    fun tearDown() = run.close()

    @Test
    fun pictureIsCheckedPreviewedRetakenAndUploaded() {
        // The permission is granted before HostRun starts, so the screen opens the camera without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        run = HostRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_SELFIE, FlowScreens.SCREEN_THANKS)))
        run.waitForScreen<SelfieGuidelineFragment>().requireView().findViewById<View>(R.id.tvGuidelineNext).performClick()
        val root = run.waitForScreen<SelfieFragment>().requireView()
        val camera = root.findViewById<CameraView>(R.id.camera)
        val preview = root.findViewById<View>(R.id.clPhotoPreview)
        val loading = run.activity.findViewById<View>(R.id.flLoading)

        root.findViewById<View>(R.id.btnCapture).performClick()
        Camera.takePicture(camera, 640, 480, java.awt.Color.RED)
        // flLoading belongs to the activity, not the fragment. Its going GONE marks the end of the
        // selfie check.
        run.waitUntil("the selfie check") { loading.visibility == View.GONE }
        assertEquals(View.VISIBLE, preview.visibility)
        assertEquals("red", faceColour(previewPixel(root)))

        root.findViewById<View>(R.id.tvRetake).performClick()
        // Retake hides the preview with INVISIBLE; only a new picture makes it VISIBLE again.
        assertEquals(View.INVISIBLE, preview.visibility)
        root.findViewById<View>(R.id.btnCapture).performClick()
        Camera.takePicture(camera, 800, 600, java.awt.Color.GREEN)
        run.waitUntil("the second selfie check") { preview.visibility == View.VISIBLE }
        assertEquals("green", faceColour(previewPixel(root)))

        root.findViewById<View>(R.id.tvUsePhoto).performClick()
        run.waitUntil("the upload") { run.server.applications.isNotEmpty() }
        val selfie = run.server.applications.single().part("selfie")!!.bytes
        // The upload equals the file named "selfie" in filesDir, and its centre is green. The
        // second picture therefore replaced the first under the same name.
        assertArrayEquals(File(run.context.filesDir, "selfie").readBytes(), selfie)
        val uploaded = ImageIO.read(selfie.inputStream())
        assertEquals("green", faceColour(uploaded.getRGB(uploaded.width / 2, uploaded.height / 2)))
    }

    @Test
    fun withoutGuidelinesTheSelfieScreenComesFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        run = HostRun(withoutGuidelines)
        run.waitForScreen<SelfieFragment>()
        // The test passes once the server has issued a token, showing the flow moved on past the
        // selfie screen's start.
        run.waitUntil("permissions") { run.server.tokens.isNotEmpty() }
    }

    @Test
    fun aTurkishPhoneSendsItsSelfieUnderTheSelfieName() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("tr", "TR"))
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
            run = HostRun(withoutGuidelines)
            val root = run.waitForScreen<SelfieFragment>().requireView()
            root.findViewById<View>(R.id.btnCapture).performClick()
            Camera.takePicture(root.findViewById(R.id.camera), 640, 480, java.awt.Color.RED)
            run.waitUntil("the selfie check") { run.activity.findViewById<View>(R.id.flLoading).visibility == View.GONE }
            root.findViewById<View>(R.id.tvUsePhoto).performClick()
            run.waitUntil("the upload") { run.server.applications.isNotEmpty() }
            assertNotNull(run.server.applications.single().part("selfie"))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun aCameraAllowedInTheSettingsOpensOnReturn() {
        run = HostRun(withoutGuidelines)
        val root = run.waitForScreen<SelfieFragment>().requireView()
        // Without a granted permission the screen asks for the camera. A denied result must show
        // the permission panel.
        val asked = shadowOf(run.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        run.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.clCameraPermission).visibility)
        // Allowed in the system settings, then back to the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Pause, stop, restart, start and resume replay a return from the settings. With the
        // permission now granted, the panel must be gone.
        run.controller.pause().stop().restart().start().resume()
        assertEquals(View.GONE, root.findViewById<View>(R.id.clCameraPermission).visibility)
    }

    /** The centre of the preview: the middle of the face in the picture. */
    private fun previewPixel(root: View): Int =
        (root.findViewById<ImageView>(R.id.ivPreview).drawable as BitmapDrawable).bitmap.let {
            // The centre pixel lies inside the oval for any picture size, as the oval covers the
            // middle three quarters.
            it.getPixel(it.width / 2, it.height / 2)
        }

    /**
     * JPEG is lossy, so exact colours shift and the largest channel is compared instead. For
     * 0xFFFF0000, red is 255, green 0 and blue 0, which gives "red".
     */
    private fun faceColour(argb: Int): String =
        listOf("red" to (argb shr 16 and 0xFF), "green" to (argb shr 8 and 0xFF), "blue" to (argb and 0xFF))
            .maxByOrNull { it.second }!!.first
}
