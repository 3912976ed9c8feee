/*
 * Declares the view and presenter pair for a document photo screen with a single preview. The view
 * can take a picture, blink, show the result or show an error dialog with a title and description.
 * The presenter receives the capture, retake and use-photo clicks.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap

import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.global.BaseContract

interface PhotoDocumentContract {

    interface View : BaseContract.View {
        fun changeCameraPermissionLayoutVisibility(visibility: Boolean)
        fun changePreviewVisibility(visibility: Boolean)
        fun openAppSettings()
        fun takePicture()
        fun blink()
        fun showPreviewPicture(image: Bitmap)
        fun showErrorDialog(title: String, description: String)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onPictureTaken(image: Bitmap?, context: Context)
        fun permissionDenied()
        fun onClickToGoSettings()
        fun onCaptureClicked()
        fun onRetakeClicked()
        fun onUsePhotoClicked()
        fun saveMrzRecord(record: MrzRecord?)
        fun getMrzRecord(): MrzRecord?
        fun isMrzRequired(): Boolean
    }
}
