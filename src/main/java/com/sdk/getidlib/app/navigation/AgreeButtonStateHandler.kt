/*
 * Works out where the active flow stands, so that the caller can choose the agree button state:
 * the flow is empty, not yet started, has more than one screen ahead, has its last screen next, or
 * is on its last screen. Each check either returns or falls through to the next one. Every check
 * reads the same shared flow repository state: the active screen list, the init flag and the
 * next-screen index.
 */
package com.sdk.getidlib.app.navigation

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.flow.FlowScreenPositionState

internal class AgreeButtonStateHandler {

    /**
     * The DI container must be set before the first call, because the non-null assertion throws if
     * it is still null.
     */
    private val flowRepository by lazy { GetIDFactory.di!!.repository.flowRepository() }

    /**
     * Determine button state
     * */
    fun getCurrentButtonState(): FlowScreenPositionState {
        return if (flowRepository.activeFlows.isEmpty())
            FlowScreenPositionState.EMPTY_FLOW
        else
            checkFlowScreenPositionState()
    }

    /**
     * Check whether the flow is still at its initial state
     * */
    private fun checkFlowScreenPositionState(): FlowScreenPositionState {
        return if (flowRepository.isInitFlow)
            FlowScreenPositionState.NOT_INITIALIZED
        else
            getScreenState()
    }

    /**
     * Receive current flow position state
     * */
    private fun getScreenState(): FlowScreenPositionState {
        val indexScreen = flowRepository.indexNextScreen

        // Example with 3 active items: an index of 0 or 1 gives NEXT_IS_NOT_LAST, an index of 2
        // checks item 2, and an index of 3 goes to the finish branch.
        return if (indexScreen < flowRepository.activeFlows.size) {
            if (indexScreen + 1 == flowRepository.activeFlows.size) {
                getPenultimateState(indexScreen)
            } else
                FlowScreenPositionState.NEXT_IS_NOT_LAST
        } else {
            // An index at or past the list size means the last screen is already showing, so the
            // previous item decides between CURRENT_LAST and NEXT_LAST.
            getFinishState(indexScreen)
        }
    }

    /**
     * Get button state for penultimate screen
     * */
    private fun getPenultimateState(indexScreen: Int): FlowScreenPositionState {
        return if (isThankYouScreen(indexScreen)) {
            FlowScreenPositionState.NEXT_LAST
        } else
            FlowScreenPositionState.NEXT_IS_NOT_LAST
    }

    /**
     * Get button state if action finish
     * */
    private fun getFinishState(indexScreen: Int): FlowScreenPositionState {
        return if (isThankYouScreen(indexScreen - 1)) {
            FlowScreenPositionState.CURRENT_LAST
        } else
            FlowScreenPositionState.NEXT_LAST
    }

    private fun isThankYouScreen(indexScreen: Int) =
        flowRepository.activeFlows[indexScreen].name == Screens.ThankYou.screenKey
}
