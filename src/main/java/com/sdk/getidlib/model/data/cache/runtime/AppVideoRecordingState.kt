package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.helpers.empty
import java.io.File
import kotlin.math.min

/**
 * Holds the selfie video state. The duration starts at 10 and clean() restores it.
 */
class AppVideoRecordingState {
    private var videoSecondsDuration = defaultSelfieVideoSecondsDuration()
    var video: File? = null
    var readableText: String = String.empty

    fun getVideoSecondsDuration() = videoSecondsDuration

    /**
     * A plain Int argument resolves to this overload and stores the value as given.
     */
    fun setVideoSecondsDuration(videoSecondsDuration: Int) {
        this.videoSecondsDuration = videoSecondsDuration
    }

    fun clean() {
        videoSecondsDuration = defaultSelfieVideoSecondsDuration()
        video = null
        readableText = String.empty
    }

    /**
     * A null argument leaves the duration unchanged. Example with the default of 10 and an
     * argument of 5: min(5, 10) stores 5 seconds.
     */
    fun setVideoSecondsDuration(maxVideoDuration: Int?) {
        maxVideoDuration?.let {
            videoSecondsDuration = min(maxVideoDuration, videoSecondsDuration)
        }
    }

    private fun defaultSelfieVideoSecondsDuration() = 10
}
