/*
 * Prepares document bitmaps by resizing them so the shorter side is 2048 px. It can also write a
 * bitmap to a JPEG file at a given path.
 */
package com.sdk.getidlib.app.utils

import android.graphics.Bitmap
import com.sdk.getidlib.app.common.objects.Const
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

class FileEncodeUtils {

    fun scaleDocumentImage(image: Bitmap): Bitmap {
        var result = image
        // Only images with both sides above 2048 are returned unchanged. Every other image gets
        // its shorter side set to 2048, even if that enlarges it, e.g. 1000x1500 (width x height)
        // becomes 2048x3072.
        if (image.height > 2048 && image.width > 2048) return result

        if (image.height >= image.width) {
            //scale width to 2048 with proportionate height
            var aspectRatio: Double = image.height.toDouble() / image.width.toDouble()
            var targetWidth: Int = 2048
            // toInt truncates, e.g. 1000 wide and 1333 high gives a ratio of 1.333 and a height of
            // 2729.984, which becomes 2729.
            var targetHeight: Int = (aspectRatio * targetWidth.toDouble()).toInt()
            // Passing false for filter selects nearest-neighbour sampling instead of bilinear.
            result = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, false);

        } else {
            //scale height to 2048 with proportionate width
            var aspectRatio: Double = image.width.toDouble() / image.height.toDouble()
            var targetHeight: Int = 2048
            var targetWidth: Int = (aspectRatio * targetHeight.toDouble()).toInt()
            result = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, false);

        }

        return result;
    }

    fun getImageFile(fileTitle: String, image: Bitmap): File {
        // The path is used as given, and FileOutputStream replaces any existing file at that path.
        val imageFile = File(fileTitle)
        // Quality 100 is the maximum JPEG quality; the stream is closed even if compress throws.
        BufferedOutputStream(FileOutputStream(imageFile)).use { outputStream ->
            image.compress(Bitmap.CompressFormat.JPEG, Const.QUALITY_IMAGE_ENCODE, outputStream)
        }
        return imageFile
    }


}
