/*
 * Implements the flow contract over a shared AppFlowState. Flows are inserted or replaced in its
 * list, and the current screen name and form title are stored beside them. The next-screen index
 * comes from matching the active flows against those two values.
 */
package com.sdk.getidlib.model.data.repository.flow

import com.sdk.getidlib.model.app.navigation.ScreenFlowItem
import com.sdk.getidlib.model.data.cache.runtime.AppFlowState

class FlowRepositoryImpl (private val flowState: AppFlowState) : FlowRepository {

    override fun onUpdateFlow(indexItemPosition: Int, flow: ScreenFlowItem) {
        // The position must lie within 0 to the list size, or the list's add throws.
        flowState.flows.add(indexItemPosition, flow)
    }

    override fun onUpdateFlows(flows: List<ScreenFlowItem>) {
        // Wraps the input in a new ArrayList, so later changes to the caller's list do not reach
        // the state.
        flowState.flows = ArrayList(flows)
    }

    override fun getAllFlow(): ArrayList<ScreenFlowItem> {
        // Hands out the state's own list, so edits by the caller change the stored flows.
        return flowState.flows
    }

    override val activeFlows: List<ScreenFlowItem> get() {
        return flowState.activeFlows
    }

    override fun updateCurrentFlowScreen(flowScreen: String?) {
        flowState.currentFlowScreenName = flowScreen
    }

    override fun updateCurrentFormTitle(formTitleScreen: String?) {
        flowState.currentFormTitle = formTitleScreen
    }

    // Returns -1 when the current screen is not among the active flows
    override val indexNextScreen: Int get() {
        var indexNextScreen = - 1

        for ((i, value) in activeFlows.withIndex()){
            if (isCurrentScreen(value)) {
                // A match at index 2 gives 3; for the last active item this equals the list size.
                indexNextScreen = i + 1
                break
            }
        }

        return indexNextScreen
    }

    override val isInitFlow: Boolean get() {
        // Nothing recorded as the current screen yet means the flow has not started.
        return flowState.currentFlowScreenName == null
    }

    private fun isCurrentScreen(value: ScreenFlowItem): Boolean {
        // With a title set, items sharing a screen name are told apart by formTitle.
        return if (flowState.currentFormTitle != null) {
            value.name == flowState.currentFlowScreenName && value.formTitle == flowState.currentFormTitle
        } else {
            value.name == flowState.currentFlowScreenName
        }
    }
}
