package com.sdk.getidlib.live

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.model.app.selfie.SelfieConfig
import com.sdk.getidlib.ui.features.selfie.SelfieFragment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelfieTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    @Test
    fun pictureIsCheckedShownAndUploaded() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_SELFIE, FlowScreens.SCREEN_THANKS),
            selfieConfig = SelfieConfig(isShowGuidelines = false)
        ))
        val screen = run.waitForScreen<SelfieFragment>()
        val root = screen.requireView()
        val camera = root.findViewById<CameraView>(R.id.camera)
        root.findViewById<View>(R.id.tvRetake).performClick()
        println("vis " + root.findViewById<View>(R.id.clPhotoPreview).visibility)
        root.findViewById<View>(R.id.btnCapture).performClick()
        val loading = run.activity.findViewById<View>(R.id.flLoading)
        println("loading " + loading.visibility)
        val listeners = CameraView::class.java.getDeclaredField("mListeners").apply { isAccessible = true }
            .get(camera) as List<CameraListener>
        val stub = Class.forName("com.otaliastudios.cameraview.PictureResult\$Stub").getDeclaredConstructor()
            .apply { isAccessible = true }.newInstance() as PictureResult.Stub
        stub.data = jpeg()
        stub.size = com.otaliastudios.cameraview.size.Size(640, 480)
        stub.format = com.otaliastudios.cameraview.controls.PictureFormat.JPEG
        val result = PictureResult::class.java.getDeclaredConstructor(PictureResult.Stub::class.java)
            .apply { isAccessible = true }.newInstance(stub)
        listeners.forEach { it.onPictureTaken(result) }
        run.waitUntil("preview") { root.findViewById<View>(R.id.clPhotoPreview).visibility == View.VISIBLE }
        println("loading " + loading.visibility)
        val bmp = (root.findViewById<ImageView>(R.id.ivPreview).drawable as BitmapDrawable).bitmap
        println("bitmap ${bmp.width}x${bmp.height}")
        println("file " + java.io.File(run.context.filesDir, "selfie").length())
        root.findViewById<View>(R.id.tvUsePhoto).performClick()
        run.waitUntil("upload") { run.server.applications.isNotEmpty() }
        println(run.server.applications[0].parts.map { it.name })
    }

    private fun jpeg(): ByteArray {
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics(); g.color = java.awt.Color.ORANGE; g.fillOval(200, 100, 240, 280); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
