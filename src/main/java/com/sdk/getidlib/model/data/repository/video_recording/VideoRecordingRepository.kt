/*
 * Declares access to the video recording settings (readable text and duration) and storage for the
 * recorded file, which may be null.
 */
package com.sdk.getidlib.model.data.repository.video_recording

import com.sdk.getidlib.model.app.video_recording.VideoRecordingConfig

import java.io.File

interface VideoRecordingRepository {

    fun configVideoRecordingParams(videoRecordingConfig: VideoRecordingConfig)

    fun getReadableText(): String
    fun getDuration(): Int

    fun saveVideo(videoRecorded: File?)
    fun getVideo(): File?

    fun setVideoDuration(maxVideoDuration: Int)
}
