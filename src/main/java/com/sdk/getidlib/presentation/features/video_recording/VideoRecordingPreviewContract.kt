/*
 * Contract for the recorded-video preview: the view plays a file that may be null and can show a
 * finish screen. The presenter handles retake, use and finishing the step.
 */
package com.sdk.getidlib.presentation.features.video_recording

import com.sdk.getidlib.presentation.global.BaseContract

import java.io.File

interface VideoRecordingPreviewContract {
    interface View : BaseContract.View {
        fun showPreview(videoRecorded: File?)
        fun showVideoRecordingFinishScreen()
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onRetakeClicked()
        fun onUseVideoClicked()

        fun finishVideoRecordingStep()
    }
}
