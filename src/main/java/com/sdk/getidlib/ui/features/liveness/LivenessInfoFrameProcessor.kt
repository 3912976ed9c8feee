/*
 * Turns each camera preview frame into a rotated, mirrored JPEG and hands the bytes to the
 * liveness presenter. The NV21 frame is first encoded to JPEG with YuvImage and decoded into a
 * Bitmap. That Bitmap goes through BitmapUtil's scale, rotate and mirror extensions in that order.
 * It is then encoded again at quality 75 and sent through the listener's fragment presenter.
 */
package com.sdk.getidlib.ui.features.liveness

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage

import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.sdk.getidlib.app.common.objects.Const
import com.sdk.getidlib.helpers.BitmapUtil

import java.io.ByteArrayOutputStream

internal class LivenessInfoFrameProcessor(private val listener: LivenessInfoClickListener) : FrameProcessor {

    override fun process(frame: Frame) {
        // Acquires the image
        val size = frame.size
        val data = frame.getData<ByteArray>()

        // Encodes the NV21 frame as JPEG
        val yuvImage = YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
        val os = ByteArrayOutputStream()
        // The crop rect covers the whole frame, so nothing is cut. YuvImage only offers JPEG
        // output, which is why the code encodes and then decodes again to get a Bitmap.
        yuvImage.compressToJpeg(Rect(0, 0, size.width, size.height), Const.QUALITY_IMAGE_ENCODE, os)

        val jpegByteArray = os.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.size)

        //Transformation, scaling, rotation and mirroring
        val scaledBitmap = with(BitmapUtil) { bitmap.scale() }
        val rotated = with(BitmapUtil) { scaledBitmap.rotate(270f) } // rotates by 270 degrees
        val mirroredBitmap = with(BitmapUtil) { rotated.mirrorImage() }
        val newOs = ByteArrayOutputStream()
        mirroredBitmap.compress(Bitmap.CompressFormat.JPEG, 75, newOs)

        listener.fragment.presenter.sendFrame(newOs.toByteArray())
    }
}
