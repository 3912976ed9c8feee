/*
 * Callbacks through which VideoTrimUtils reports trimming progress and outcome to its caller.
 */
package com.sdk.getidlib.app.utils

import java.io.File

interface TrimVideoListener {

    fun onProgress(progress: Double)

    fun onCompleted(file: File)

    fun onNoNeedToTrimVideo(file: File)

    fun onCanceled()

    fun onFailed(exception: Exception?)
}
