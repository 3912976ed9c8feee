/*
 * Drives a CameraView without a camera device. It reads the view's private listener and
 * frame-processor lists by reflection and calls them with results and frames built here. Picture
 * and video results are made by creating the library's Stub objects through their non-public
 * constructors, filling them, and passing them to the result constructors. Preview frames come
 * from a ByteBufferFrameManager set up for NV21.
 */
package com.sdk.getidlib.live

import android.graphics.ImageFormat
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.engine.offset.Angles
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.otaliastudios.cameraview.size.Size
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * Stands in for the camera device: hands the library's own registered CameraView listeners and
 * frame processors what the camera would.
 */
internal object Camera {

    /** A JPEG of an oval (the "face") of the given colour filling most of a dark picture. */
    private fun jpeg(width: Int, height: Int, face: Color): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = face
            // The oval is inset by an eighth on each side, so the centre pixel is always the face
            // colour. For 640x480 it spans x 80 to 560 and y 60 to 420.
            fillOval(width / 8, height / 8, width * 3 / 4, height * 3 / 4)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    fun takePicture(camera: CameraView, width: Int, height: Int, face: Color) {
        val stub = newStub(PictureResult.Stub::class.java).apply {
            data = jpeg(width, height, face)
            size = Size(width, height)
            format = PictureFormat.JPEG
        }
        val result = newResult(PictureResult::class.java, stub)
        // listeners() iterates a copy made by toList, so a listener that adds or removes listeners
        // during the callback does not disturb the loop.
        listeners(camera).forEach { it.onPictureTaken(result) }
    }

    fun takeVideo(camera: CameraView, file: File) {
        val stub = newStub(VideoResult.Stub::class.java).apply { this.file = file }
        val result = newResult(VideoResult::class.java, stub)
        listeners(camera).forEach { it.onVideoTaken(result) }
    }

    /** A preview frame in NV21, the format the camera hands frame processors. */
    fun previewFrame(width: Int, height: Int): Frame {
        // NV21 holds a full-size luma plane plus half as many bytes of interleaved chroma. For
        // 640x480 that is 307200 + 153600 = 460800 bytes, with uniform luma and chroma at the
        // neutral 128.
        val nv21 = ByteArray(width * height * 3 / 2) { i -> if (i < width * height) 160.toByte() else 128.toByte() }
        val manager = ByteBufferFrameManager(1, null)
        manager.setUp(ImageFormat.NV21, Size(width, height), Angles())
        // setUp must run before getFrame. A null frame fails here through !! instead of reaching a
        // processor.
        return manager.getFrame(nv21, System.currentTimeMillis())!!
    }

    @Suppress("UNCHECKED_CAST")
    fun frameProcessors(camera: CameraView): List<FrameProcessor> =
        field(camera, "mFrameProcessors") as List<FrameProcessor>

    @Suppress("UNCHECKED_CAST")
    private fun listeners(camera: CameraView): List<CameraListener> =
        (field(camera, "mListeners") as List<CameraListener>).toList()

    /**
     * getDeclaredField looks only at fields declared on CameraView itself, not on its
     * superclasses, so the names must match fields there.
     */
    private fun field(camera: CameraView, name: String): Any? =
        CameraView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(camera)

    private fun <T> newStub(type: Class<T>): T =
        type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    private fun <T> newResult(type: Class<T>, stub: Any): T =
        type.getDeclaredConstructor(stub.javaClass).apply { isAccessible = true }.newInstance(stub)
}
