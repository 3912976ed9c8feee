/*
 * Declares the view and presenter pair for a document photo screen. The view previews the front
 * and back images separately, enables or disables an accept button and shows an error dialog. The
 * presenter handles permission and settings actions and stores the images and an MRZ record.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap

import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.global.BaseContract

interface LibraryPhotoDocumentContract {

    interface View : BaseContract.View {
        fun changeCameraPermissionLayoutVisibility(visibility: Boolean)
        fun changePreviewVisibility(visibility: Boolean)
        fun openAppSettings()
        fun setDocState(docState: DocumentState)
        fun changeAcceptButtonState(acceptButtonEnabled: Boolean)

        fun showFrontPreview(bitmap: Bitmap, isSingleImage: Boolean)
        fun showBackPreview(bitmap: Bitmap)

        fun clearPreview(isFrontPreview: Boolean)

        fun showErrorDialog()
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun permissionDenied()
        fun onClickToGoSettings()
        /**
         * The record is nullable both when saved and when read back, so callers must handle a
         * screen that has no record.
         */
        fun saveMrzRecord(record: MrzRecord?)
        fun getMrzRecord(): MrzRecord?
        fun changeAcceptButtonState()
        fun isMrzRequired(): Boolean
        /**
         * imageType tells front from back; context is needed to reach app storage.
         */
        fun saveImage(image: Bitmap, context: Context, imageType: Int)
    }
}
