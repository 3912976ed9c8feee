/*
 * Drives the step-by-step screen flow: it reads the next item from the flow repository, maps that
 * item's key to a screen object and issues navigateTo. When the index reaches the list end, it
 * finishes the chain instead. The shared state is the repository's active list, init flag and
 * next-screen index. Here that state is only read, except when the loading screen is placed into
 * it. Button state queries go to AgreeButtonStateHandler, which reads the same repository.
 */
package com.sdk.getidlib.app.navigation

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.flow.FlowScreenPositionState
import com.sdk.getidlib.model.app.navigation.ScreenFlowItem
import com.sdk.getidlib.model.data.repository.flow.FlowRepository
import ru.terrakok.cicerone.Router

/**
 * Navigate flow screens
 * */
class FlowRouter : Router() {

    private val agreeButtonStateHandler by lazy { AgreeButtonStateHandler() }
    val flowRepository: FlowRepository by lazy { GetIDFactory.di!!.repository.flowRepository() }

    fun navigateToLoadingScreen() {
        // The loading item must be placed at the current next index before navigating, so that
        // getNextScreen returns it from that index.
        addLoadingScreenToFlow()
        navigateToNextFlowScreen()
    }

    fun navigateToNextFlowScreen() {
        getNextScreen()?.let { item ->
            if (item.name == Screens.Form.screenKey) {
                navigateToFlowScreen(item.name, item.formTitle)
            } else {
                navigateToFlowScreen(item.name)
            }
        }
    }

    fun getAgreeButtonState(): FlowScreenPositionState {
        return agreeButtonStateHandler.getCurrentButtonState()
    }

    private fun navigateToFlowScreen(
        screenKey: String,
        formTitle: String? = null
    ) {
        // A key that matches none of the listed screens maps to null, and then no navigation
        // happens.
        val screen = when (screenKey) {
            Screens.Consent.screenKey -> { Screens.Consent }
            Screens.Form.screenKey -> { Screens.Form }
            Screens.ChooseDocumentType.screenKey -> { Screens.ChooseDocumentType }
            Screens.PickDocumentImage.screenKey -> { Screens.PickDocumentImage }
            Screens.FrontPhotoDocument.screenKey -> { Screens.FrontPhotoDocument }
            Screens.BackPhotoDocument.screenKey -> { Screens.BackPhotoDocument }
            Screens.LibraryPhotoDocument.screenKey -> { Screens.LibraryPhotoDocument }
            Screens.Nfc.screenKey -> { Screens.Nfc }
            Screens.Selfie.screenKey -> { Screens.Selfie }
            Screens.SelfieGuideline.screenKey -> { Screens.SelfieGuideline }
            Screens.PassportGuideline.screenKey -> { Screens.PassportGuideline }
            Screens.FrontGuideline.screenKey -> { Screens.FrontGuideline }
            Screens.BackGuideline.screenKey -> { Screens.BackGuideline }
            Screens.VideoRecording.screenKey -> { Screens.VideoRecording }
            Screens.VideoRecordingPreview.screenKey -> { Screens.VideoRecordingPreview }
            Screens.LivenessCheck.screenKey -> { Screens.LivenessCheck }
            Screens.Loading.screenKey -> { Screens.Loading }
            Screens.ThankYou.screenKey -> { Screens.ThankYou }
            else -> null
        }

        // The cast assumes that a non-null title comes only with the Form key, which
        // navigateToNextFlowScreen guarantees.
        if (formTitle != null) {
            (screen as Screens.Form).setTitle(formTitle)
        }

        if (screen != null) {
            navigateTo(screen)
        }
    }

    private fun getNextScreen(): ScreenFlowItem? {
        if (flowRepository.activeFlows.isEmpty()) {
            return null
        }

        // While the flow is in its initial state, the first item is returned whatever the stored
        // index is.
        return if (flowRepository.isInitFlow) {
            flowRepository.activeFlows.first()
        } else {
            searchNextScreen()
        }
    }

    private fun searchNextScreen(): ScreenFlowItem? {
        // This runs only after getNextScreen has confirmed that the list is not empty and that the
        // flow is not in its initial state.
        val indexNextScreen = flowRepository.indexNextScreen

        // At the end of the flow the chain is finished and no screen is returned.
        return if (isEndOfFlow(indexNextScreen)) {
            finishChain()
            null
        } else {
            flowRepository.activeFlows[indexNextScreen]
        }
    }

    /**
     * For example, with 4 active items an index of 4 ends the flow, while an index of 0 to 3
     * returns an item.
     */
    private fun isEndOfFlow(indexNextScreen: Int) =
        indexNextScreen == flowRepository.activeFlows.size

    private fun addLoadingScreenToFlow() {
        flowRepository.onUpdateFlow(
            indexItemPosition = flowRepository.indexNextScreen,
            flow = ScreenFlowItem(Screens.Loading.screenKey, true)
        )
    }
}
