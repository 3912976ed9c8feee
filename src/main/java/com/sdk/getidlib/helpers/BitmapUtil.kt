/*
 * Extension helpers that each return a new bitmap, resized, mirrored or rotated.
 */
package com.sdk.getidlib.helpers

import android.graphics.Bitmap
import android.graphics.Matrix

class BitmapUtil {
    companion object {
        // Scales to a width of 400 px, keeping the aspect ratio
        fun Bitmap.scale(): Bitmap {
            // For an 800x600 source the ratio is 0.75, giving a height of 300; any fraction is
            // truncated by toInt.
            val scaledHeight: Double = (400 * (height.toDouble() / width.toDouble()))
            return Bitmap.createScaledBitmap(this, 400, scaledHeight.toInt(), false)
        }

        fun Bitmap.mirrorImage(): Bitmap {
            val matrix = Matrix()
            // A negative x scale mirrors left to right, and the true filter flag smooths the
            // resampled pixels.
            matrix.preScale(-1f, 1f)
            return Bitmap.createBitmap(this, 0, 0, this.width, this.height, matrix, true)
        }

        fun Bitmap.rotate(degrees: Float): Bitmap {
            val matrix = Matrix().apply { postRotate(degrees) }
            return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        }
    }
}
