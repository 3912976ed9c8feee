/*
 * Builds the path of the profile avatar image: a fixed avatar.jpg inside a profile folder under
 * the app's private files directory. It only creates File objects and touches nothing on disk.
 */
package com.sdk.getidlib.app.common

import android.content.Context

import java.io.File

class FileManager(private val context: Context) {
    companion object {
        private const val profileDir = "profile"
        private const val imageFormat = ".jpg"
        private const val profileImage = "avatar"

    }

    private fun getProfileDir(): File {
        return File(context.filesDir, profileDir)
    }

    fun getProfileImageFile(): File {
        return File(getProfileDir(), profileImage + imageFormat)
    }
}
