/*
 * Runs the front-side document capture screen. Construction restores any saved front image, and
 * onStart shows it as a preview, resets gallery mode, sets the title and adjusts the active flow
 * list. onUsePhotoClicked takes one of two paths. When the country config asks for an interactive
 * step, it sends the document and routes on the server's sides conclusion; otherwise it navigates
 * locally by docState. saveImage stores the scaled capture as front media, and onRetakeClicked
 * clears it; flowRepository's active flow list is shared state edited by several methods.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.app.utils.FileEncodeUtils
import com.sdk.getidlib.model.app.navigation.ScreenFlowItem
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.entity.documents.DocumentSidesConclusionEnum
import com.sdk.getidlib.presentation.global.handleRequest

class FrontPhotoDocumentPresenter(
    repository: PhotoRepository,
    documentTypeRepository: DocumentTypeRepository,
    formRepository: FormRepository
) : BasePhotoDocumentPresenter(repository, documentTypeRepository, formRepository) {

    override var flowScreen: String? = Screens.FrontPhotoDocument.screenKey
    override var eventScreenName: String? = null

    private var context: Context? = null
    /**
     * Decoded once at construction from the stored front media path; it is null when that file
     * cannot be decoded, and then onStart shows no preview.
     */
    private var imageFrontSide: Bitmap? =
        BitmapFactory.decodeFile(repository.getFrontDocumentMedia()?.path)


    override fun onStart() {
        super.onStart()
        imageFrontSide?.let { showPreview(it) }

        /// loading from camera, if gallery mode was chosen earlier, then in this case it should be reset
        documentTypeRepository.setFromGallery(false)

        // changeToolbarTitle and sendEventOpenedScreen below both read docState.
        checkDocumentPhotoState()
        changeToolbarTitle()
        sendEventOpenedScreen()

        // Runs after sendEventOpenedScreen, so in interactive mode the BackPhotoDocument entry it
        // may have just inserted is removed again. The server's conclusion in onUsePhotoClicked
        // then decides whether goToBackDocumentPhoto re-adds it.
        when (documentTypeRepository.getConfigCountryDocument()!!.interactiveDocumentStep) {
            true -> {
                /// Removing `BackPhotoDocument`  from navigation flow list
                val flowList =
                    flowRepository.activeFlows
                        .filter { it.name != Screens.BackPhotoDocument.screenKey }
                flowRepository.onUpdateFlows(flowList)
                /// Clearing backDocumentMedia
                repository.onUpdateBackDocumentMedia(null)
            }
            else -> {
            }
        }
    }

    private fun changeToolbarTitle() {
        // Only SINGLE gets the generic document title; every other state is titled as a front
        // side.
        val id = when (docState) {
            DocumentState.SINGLE -> R.string.screen_title_document_photo
            else -> R.string.screen_title_front_side_photo
        }
        view.changeTitleToolbar(getStringRes(id))
    }

    private fun sendEventOpenedScreen() {
        // Always set to "single" or "front" here, which is what makes the later non-null assertion
        // hold.
        eventScreenName =
            if (docState == DocumentState.SINGLE) "single" else "front"

        val flowItem = ScreenFlowItem(Screens.BackPhotoDocument.screenKey, true)

        // Any BackPhotoDocument entry is filtered out before being re-inserted, so at most one
        // remains. For example, [Front, Selfie] with indexNextScreen 1 in FRONT_BACK becomes
        // [Front, Back, Selfie], while for SINGLE the back entry is simply dropped.
        val flowList = flowRepository
            .activeFlows
            .filter { it.name != Screens.BackPhotoDocument.screenKey }
            .toMutableList()

        if ((docState == DocumentState.FRONT_BACK || docState == DocumentState.TOP_BOTTOM) &&
            !flowList.contains(flowItem)){
            flowList.add(flowRepository.indexNextScreen, flowItem)
        }

        flowRepository.onUpdateFlows(flowList)

        eventsRepository.sendStatusOpenedScreen(
            eventScreenName!!,
            {
                showDialogEaAlreadyExists()
            }
        )
    }

    override fun onRetakeClicked() {
        // Clears both the in-memory bitmap and the stored media, so a later onStart has no old
        // preview to restore.
        imageFrontSide = null
        repository.onUpdateFrontDocumentMedia(null)
        view.changePreviewVisibility(false)
    }

    override fun onUsePhotoClicked() {
        when (documentTypeRepository.getConfigCountryDocument()!!.interactiveDocumentStep) {
            true -> {
                view.showLoading()
                // A null response fails the 200..299 check and falls to the error branch.
                // hideLoading runs after either branch.
                handleRequest(true,
                    { documentTypeRepository.sendDocument() },
                    { response ->

                        if (response?.responseCode in 200..299) {

                            // A conclusion value matching none of these cases changes nothing
                            // here, but the extracted data is still saved and loading is still
                            // hidden.
                            when {
                                response?.documentSidesConclusion == DocumentSidesConclusionEnum.ALL_SIDES_PROVIDED.value ||
                                        response?.documentSidesConclusion == DocumentSidesConclusionEnum.DIFFERENT_DOCUMENTS.value -> {
                                    onClickAgree()
                                }
                                response?.documentSidesConclusion == DocumentSidesConclusionEnum.FRONT_SIDE_MISSING.value -> {
                                    view.showErrorDialog(
                                        getStringRes(R.string.frontMissing_title),
                                        getStringRes(R.string.frontMissing_message))
                                    onRetakeClicked()
                                }
                                response?.documentSidesConclusion == DocumentSidesConclusionEnum.BACK_SIDE_MISSING.value -> {
                                    goToBackDocumentPhoto()
                                }
                                response?.documentSidesConclusion == DocumentSidesConclusionEnum.UNKNOWN_SIDES.value -> {
                                    onRetakeClicked()
                                    view.showErrorDialog(
                                        getStringRes(R.string.noDocumentDetected_title),
                                        getStringRes(R.string.noDocumentDetected_message))
                                }
                            }
                            // Runs for every 2xx response, whatever the sides conclusion was.
                            response?.extractedData?.let { saveMrz(it) }
                        } else
                            view.showError("Ooops: Something else went wrong")

                        view.hideLoading()
                    }
                )
            }
            else -> {
                view.changePreviewVisibility(false)
                // FRONT_BACK and TOP_BOTTOM continue to the back guideline or back capture screen;
                // any other state finishes through onClickAgree.
                when {
                    (docState == DocumentState.FRONT_BACK) || (docState == DocumentState.TOP_BOTTOM) -> {
                        if (documentTypeRepository.isShowGuideline()) {
                            navigateTo(Screens.BackGuideline)
                        } else {
                            navigateTo(Screens.BackPhotoDocument)
                        }
                    }
                    else -> {
                        onClickAgree()
                    }
                }
            }
        }
    }

    private fun goToBackDocumentPhoto() {
        view.changePreviewVisibility(false)
        // The server reported the back side missing, so the state becomes FRONT_BACK. The back
        // screen, removed by onStart in interactive mode, is put back into the flow before
        // navigating.
        docState = DocumentState.FRONT_BACK
        addFlowItem(Screens.BackPhotoDocument.screenKey)
        when {
            documentTypeRepository.isShowGuideline() -> {
                navigateTo(Screens.BackGuideline)
            }
            else -> {
                navigateToNextFlowScreen()
            }
        }
    }

    private fun addFlowItem(flowItemKey: String) {
        val flowItem = ScreenFlowItem(flowItemKey, true)
        // Edits the active flow list in place through the cast and adds the item at
        // indexNextScreen only when an equal item is absent, so repeated calls add it once.
        val flowList = flowRepository.activeFlows as MutableList<ScreenFlowItem>

        if (!flowList.contains(flowItem))
            flowList.add(flowRepository.indexNextScreen, flowItem)

        flowRepository.onUpdateFlows(flowList)
    }

    /**
     * The context is kept in a field. Each capture is written to the same fixed path under the
     * app's files directory.
     */
    override fun saveImage(image: Bitmap, context: Context) {
        this.context = context
        imageFrontSide = FileEncodeUtils().scaleDocumentImage(image)
        // If scaling returns null, the previously stored front media is left unchanged even though
        // imageFrontSide is now null.
        if (imageFrontSide != null) {
            val frontDocumentMedia =
                FileEncodeUtils().getImageFile(context.filesDir.absolutePath + "/document_image_front", imageFrontSide!!)
            repository.onUpdateFrontDocumentMedia(frontDocumentMedia)
        }
    }

}
