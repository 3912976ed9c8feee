/*
 * Drives the screen where the user chooses the camera or the library for the document image. On
 * start it clears both stored document media and removes the photo, guideline and library screens
 * from the active flow list. Each choice then inserts its own screen at the repository's
 * next-screen index and moves on. For the camera choice, the passport guideline is shown first
 * when the repository asks for it.
 */
package com.sdk.getidlib.presentation.features.document_type

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.app.navigation.ScreenFlowItem
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

internal class PickDocumentImagePresenter(
    private val repository: DocumentTypeRepository,
    private val photoRepository: PhotoRepository
) : BasePresenterImpl<PickDocumentImageContract.View>(), PickDocumentImageContract.Presenter {

    override lateinit var view: PickDocumentImageContract.View

    init {
        flowScreen = Screens.PickDocumentImage.screenKey
        eventScreenName = "pick-document-image"
    }

    override fun onStart() {
        super.onStart()

        view.apply {
            changeToolbarMode(ActionBarMode.BACK)
            changeTitleToolbar(Screens.PickDocumentImage.title)
        }

        // Clearing front and back media here keeps a new choice from reusing images from an
        // earlier pass through this screen.
        photoRepository.onUpdateFrontDocumentMedia(null)
        photoRepository.onUpdateBackDocumentMedia(null)

        // Rebuilds the flow without the four capture-related screens, including any inserted by
        // addFlowItem on an earlier visit; e.g. [A, FrontPhotoDocument, B] becomes [A, B].
        val items = ArrayList<ScreenFlowItem>()
        flowRepository.activeFlows.forEach { item ->
            if (item.name != Screens.FrontPhotoDocument.screenKey &&
                item.name != Screens.BackPhotoDocument.screenKey &&
                item.name != Screens.FrontGuideline.screenKey &&
                item.name != Screens.LibraryPhotoDocument.screenKey) {
                items.add(item)
            }
        }

        flowRepository.onUpdateFlows(items)
    }

    override fun showDocumentImageLibrary() {
        addFlowItem(Screens.LibraryPhotoDocument.screenKey)
        navigateToNextFlowScreen()
    }

    override fun showDocumentImageCamera() {
        addFlowItem(Screens.FrontPhotoDocument.screenKey)

        /**
         * navigate to guideline screen
         * to navigate to photo document screen (front)
         */

        if (repository.isShowGuideline()) {
            navigateTo(Screens.PassportGuideline)
        } else {
            navigateToNextFlowScreen()
        }
    }

    /**
     * update screen flow
     */
    private fun addFlowItem(flowItemKey: String) {
        val flowItem = ScreenFlowItem(flowItemKey, true)
        // The cast does not copy the list, so the insert changes the repository's active list
        // itself before onUpdateFlows stores it.
        val listFlow: MutableList<ScreenFlowItem> = flowRepository.activeFlows as MutableList<ScreenFlowItem>

        // contains uses ScreenFlowItem's equals, so an item already in the flow is not inserted a
        // second time.
        if (!listFlow.contains(flowItem))
            listFlow.add(flowRepository.indexNextScreen, flowItem)

        flowRepository.onUpdateFlows(listFlow)
    }
}
