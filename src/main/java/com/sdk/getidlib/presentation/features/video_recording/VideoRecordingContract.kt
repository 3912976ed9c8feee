/*
 * Contract for the video recording screen. The presenter handles capture, permission and recording
 * events. The view controls the camera, shows the permission layout and opens app settings, and
 * gets its text and duration from the presenter.
 */
package com.sdk.getidlib.presentation.features.video_recording

import com.sdk.getidlib.presentation.global.BaseContract

import java.io.File

interface VideoRecordingContract {
    interface View : BaseContract.View {
        fun changeCameraPermissionLayoutVisibility(visibility: Boolean)
        fun openAppSettings()
        fun takeVideo()
        fun stopVideo()
        fun blink()
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onVideoTaken(file: File)
        fun permissionDenied()
        fun onClickToGoSettings()
        fun onCaptureClicked()
        fun showPreview()
        fun getReadableText(): String
        fun getDuration(): Int
        fun finishVideoRecordingStep()
        fun onStopVideo()
    }
}
