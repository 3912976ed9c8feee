/*
 * Contract for keeping an ordered list of screen flow items plus the current screen name and form
 * title, from which the next screen position is derived.
 */
package com.sdk.getidlib.model.data.repository.flow

import com.sdk.getidlib.model.app.navigation.ScreenFlowItem

interface FlowRepository {
    fun onUpdateFlow(indexItemPosition: Int, flow: ScreenFlowItem)
    fun onUpdateFlows(flows: List<ScreenFlowItem>)
    fun getAllFlow(): List<ScreenFlowItem>
    val activeFlows: List<ScreenFlowItem>
    fun updateCurrentFlowScreen(flowScreen: String?)
    val indexNextScreen: Int
    val isInitFlow: Boolean
    fun updateCurrentFormTitle(formTitleScreen: String?)
}
