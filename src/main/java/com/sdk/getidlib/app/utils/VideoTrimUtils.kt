/*
 * Keeps only the last videoSecondsLimit seconds of a video. Work starts in the constructor, which
 * reads the duration in milliseconds and derives a trim start from it. When the start is positive,
 * Mp4Composer writes the trimmed copy to a new timestamped MP4 in the app's files directory.
 * Otherwise the original file is reported to the listener at once. Composer events are posted to
 * the main looper before they reach the TrimVideoListener.
 */
package com.sdk.getidlib.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.daasuu.mp4compose.composer.Mp4Composer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@SuppressLint("SimpleDateFormat")
class VideoTrimUtils(
    private val context: Context,
    private val videoSecondsLimit: Int,
    file: File,
    private val listener: TrimVideoListener,
) {

    companion object {
        private const val TIME_PATTERN = "yyyyMMdd_HHmmss"
        private const val MILLIS_PER_SECOND = 1000
    }

    /**
     * Because trimming begins here, onNoNeedToTrimVideo can fire before the constructor returns.
     * Errors from reading the duration propagate out of the constructor.
     */
    init {
        trimVideoToRequiredDuration(file)
    }

    private fun trimVideoToRequiredDuration(file: File) {
        val fileUri = Uri.fromFile(file)
        val durationOfVideo = getEndOfVideo(fileUri)
        // Example: a 45000 ms video with a 30 s limit gives a start of 15000, so the range from 15
        // s to 45 s is kept.
        val startOfTrimVideo = (durationOfVideo - videoSecondsLimit * MILLIS_PER_SECOND)
        checkIsNeedToTrimVideo(startOfTrimVideo, durationOfVideo, file)
    }

    private fun getEndOfVideo(fileUri: Uri): Int {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, fileUri)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // Duration is in milliseconds; a missing value makes parseInt throw, and the retriever
            // is still released.
            return Integer.parseInt(duration)
        } finally {
            retriever.release()
        }
    }

    private fun checkIsNeedToTrimVideo(startOfTrimVideo: Int, durationOfVideo: Int, file: File) {
        if (isNeedToTrimVideo(startOfTrimVideo)) {
            startTrimVideo(file, startOfTrimVideo, durationOfVideo)
        } else {
            listener.onNoNeedToTrimVideo(file)
        }
    }

    private fun isNeedToTrimVideo(startOfTrimVideo: Int): Boolean {
        // Zero or negative means the video fits the limit, e.g. 20000 ms with a 30 s limit gives
        // -10000, and nothing is trimmed.
        return startOfTrimVideo > 0
    }

    private fun startTrimVideo(file: File, startVideo: Int, endVideo: Int) {
        val resultFile = initResultFile(file)
        val resultListener = getResultListener(resultFile)
        // The trim range is in milliseconds. Completion, cancel and failure arrive only through
        // resultListener.
        Mp4Composer(file.absolutePath, resultFile.absolutePath)
            .trim(startVideo.toLong(), endVideo.toLong())
            .listener(resultListener)
            .start()
    }

    private fun initResultFile(file: File): File {
        // This throws if the source has no parent directory. The output does not go there; it goes
        // to context.filesDir.
        file.parentFile!!.mkdirs()
        // Names have one-second resolution, so two trims started in the same second target the
        // same path.
        val timeStamp: String = SimpleDateFormat(TIME_PATTERN, Locale.US).format(Date())
        val destinationPath: String = context.filesDir.path + File.separator
        val fileName = "MP4_$timeStamp.mp4"
        return File(destinationPath + fileName)
    }

    /**
     * Forwards each composer event to the main thread. Completion hands the caller the new
     * resultFile rather than the source.
     */
    private fun getResultListener(resultFile: File): Mp4Composer.Listener {
        return object : Mp4Composer.Listener {
            override fun onProgress(progress: Double) {
                doOnUiThread {
                    listener.onProgress(progress)
                }
            }

            override fun onCompleted() {
                doOnUiThread {
                    listener.onCompleted(resultFile)
                }
            }

            override fun onCanceled() {
                doOnUiThread {
                    listener.onCanceled()
                }
            }

            override fun onFailed(exception: Exception?) {
                doOnUiThread {
                    listener.onFailed(exception)
                }
            }
        }
    }

    /**
     * Posting to the main looper runs callbacks on the UI thread whatever thread the composer
     * uses. The action is always deferred, even when the call is already on the main thread.
     */
    internal fun doOnUiThread(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            action()
        }
    }
}
