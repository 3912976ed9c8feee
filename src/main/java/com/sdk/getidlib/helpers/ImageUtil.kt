package com.sdk.getidlib.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream

/**
 * Decodes images read from outside the app, such as the face image of an NFC chip.
 */
object ImageUtil {

    /** Null when the platform has no decoder for the image's format. */
    fun decodeImage(context: Context, mimeType: String?, inputStream: InputStream): Bitmap? =
        BitmapFactory.decodeStream(inputStream)
}
