/*
 * Drives the back-side step of document capture. The scaled back image is kept both in memory and
 * as a file registered with the repository, and it is shown as a preview when present. On
 * confirmation, the flow either continues directly or first sends the document for a sides check.
 * The check's conclusion decides whether the flow moves on or the back photo is discarded for a
 * retake.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.app.utils.FileEncodeUtils
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.entity.documents.DocumentSidesConclusionEnum
import com.sdk.getidlib.presentation.global.handleRequest

internal class BackPhotoDocumentPresenter(
    repository: PhotoRepository,
    documentTypeRepository: DocumentTypeRepository,
    formRepository: FormRepository
) :
    BasePhotoDocumentPresenter(
        repository,
        documentTypeRepository,
        formRepository
    ) {
    override var flowScreen: String? = Screens.BackPhotoDocument.getScreenKey()
    override var eventScreenName: String? = "back"

    /**
     * Restored from the stored back media when the presenter is built, so reopening the screen
     * shows the earlier capture. It is null when nothing decodes, and then onStart shows no
     * preview.
     */
    private var imageBackSide: Bitmap? = BitmapFactory.decodeFile(repository.getBackDocumentMedia()?.path)

    override fun onStart() {
        super.onStart()
        imageBackSide?.let { showPreview(it) }
        view.changeTitleToolbar(getStringRes(R.string.screen_title_back_side_photo))
        // eventScreenName is set to "back" above, so the !! cannot throw.
        // showDialogEaAlreadyExists is passed as the callback.
        eventsRepository.sendStatusOpenedScreen(
            eventScreenName!!
        ) { showDialogEaAlreadyExists() }
    }

    override fun onRetakeClicked() {
        // Clears both the bitmap and the stored media, so a presenter built later has nothing to
        // restore.
        imageBackSide = null
        repository.onUpdateBackDocumentMedia(null)
        view.changePreviewVisibility(false)
    }

    override fun onUsePhotoClicked() {
        // Only interactive document steps send the document here for a sides check; otherwise the
        // flow goes on to the upload.
        documentTypeRepository.getConfigCountryDocument()!!.let {
            if (it.interactiveDocumentStep) {
                view.showLoading()
                handleRequest(true, {
                    documentTypeRepository.sendDocument()
                }, { result ->
                    if (result?.responseCode in 200..299) {
                        // A conclusion matching none of the five listed values neither advances
                        // nor resets the flow, though MRZ data is still saved.
                        when (result?.documentSidesConclusion) {
                            DocumentSidesConclusionEnum.ALL_SIDES_PROVIDED.value,
                            DocumentSidesConclusionEnum.DIFFERENT_DOCUMENTS.value,
                            DocumentSidesConclusionEnum.FRONT_SIDE_MISSING.value -> {
                                // A missing front side or mismatched documents still let the user
                                // go on; only a missing back side or unknown sides force a retake.
                                onClickAgree()
                            }
                            DocumentSidesConclusionEnum.BACK_SIDE_MISSING.value -> {
                                view.showErrorDialog(
                                    getStringRes(R.string.backMissing_title),
                                    getStringRes(R.string.backMissing_message)
                                )
                                onRetakeClicked()
                            }
                            DocumentSidesConclusionEnum.UNKNOWN_SIDES.value -> {
                                onRetakeClicked()
                                view.showErrorDialog(
                                    getStringRes(R.string.noDocumentDetected_title),
                                    getStringRes(R.string.noDocumentDetected_message)
                                )
                            }
                        }
                        // Runs for every 2xx result, whatever the conclusion, even when the photo
                        // was just reset.
                        result?.extractedData?.let { saveMrz(it) }
                    } else view.showError("Ooops: Something else went wrong")
                    view.hideLoading()
                })
            } else onClickAgree()
        }
    }

    override fun saveImage(image: Bitmap, context: Context) {
        // Only the scaled copy is kept; if scaling yields null, the repository is left unchanged.
        imageBackSide = FileEncodeUtils().scaleDocumentImage(image)
        imageBackSide?.run {
            // The file name is fixed inside the app's files directory, so every back capture
            // targets the same path.
            repository.onUpdateBackDocumentMedia(
                FileEncodeUtils().getImageFile(
                    "${context.filesDir.absolutePath}/document_image_back",
                    this
                )
            )
        }
    }
}
