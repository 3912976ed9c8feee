package com.sdk.getidlib.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Turns a picked content Uri into a file of the app, since the form uploads files.
 */
object FilePath {

    /**
     * Copies the content to the cache dir under its display name, so the extension (jpg, png,
     * pdf) stays readable from the path. A time prefix keeps two picks of the same name apart.
     */
    @Throws(IOException::class)
    fun from(context: Context, uri: Uri): File {
        val resolver = context.contentResolver
        var name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"
        name = name.replace(File.separatorChar, '_')
        if (!name.contains('.')) {
            resolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }?.let { name += ".$it" }
        }
        val file = File(context.cacheDir, "${System.currentTimeMillis()}_$name")
        val input = resolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
        input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
        return file
    }
}
