/*
 * Declares the view and presenter pair for the selfie screen. Besides photo capture, retake and
 * use-photo, it adds video start and stop on the view, and onCameraOpened and onVideoTaken on the
 * presenter, which SelfiePresenter implements.
 */
package com.sdk.getidlib.presentation.features.selfie

import android.content.Context
import android.graphics.Bitmap

import com.sdk.getidlib.presentation.global.BaseContract

import java.io.File

interface SelfieContract {

    interface View : BaseContract.View {
        fun changeCameraPermissionLayoutVisibility(visibility: Boolean)
        fun changePreviewVisibility(visibility: Boolean)
        fun openAppSettings()
        fun takePicture()
        fun takeVideo()
        fun stopVideo()
        fun blink()
        fun showPreviewPicture(image: Bitmap)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onCameraOpened()
        fun onPictureTaken(image: Bitmap?, context: Context)
        fun onVideoTaken(file: File)
        fun permissionDenied()
        fun onClickToGoSettings()
        fun onCaptureClicked()
        fun onRetakeClicked()
        fun onUsePhotoClicked()
    }
}
