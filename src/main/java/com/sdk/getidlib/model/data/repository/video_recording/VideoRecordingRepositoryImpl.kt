/*
 * Forwards each call to a shared AppVideoRecordingState, so the configuration, the duration and
 * the recorded file all live there. Both configVideoRecordingParams and setVideoDuration write the
 * duration, and whichever runs last wins.
 */
package com.sdk.getidlib.model.data.repository.video_recording

import com.sdk.getidlib.model.app.video_recording.VideoRecordingConfig
import com.sdk.getidlib.model.data.cache.runtime.AppVideoRecordingState

import java.io.File

class VideoRecordingRepositoryImpl(private val videoRecordingState: AppVideoRecordingState) : VideoRecordingRepository {

    /**
     * The duration goes through the state's setter method, while readableText is assigned to the
     * property directly.
     */
    override fun configVideoRecordingParams(videoRecordingConfig: VideoRecordingConfig) {
        videoRecordingState.setVideoSecondsDuration(videoRecordingConfig.duration)
        videoRecordingState.readableText = videoRecordingConfig.readableText
    }

    override fun getReadableText(): String {
        return videoRecordingState.readableText
    }

    override fun getDuration(): Int {
        return videoRecordingState.getVideoSecondsDuration()
    }

    /**
     * Passing null clears the stored file, so getVideo returns null until another video is saved.
     */
    override fun saveVideo(videoRecorded: File?) {
        videoRecordingState.video = videoRecorded
    }

    override fun getVideo(): File? {
        return videoRecordingState.video
    }

    override fun setVideoDuration(maxVideoDuration: Int) {
        videoRecordingState.setVideoSecondsDuration(maxVideoDuration)
    }
}
