package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.model.app.navigation.ScreenFlowItem

/**
 * Holds screen flow state for the current run only.
 */
class AppFlowState {
    var currentFlowScreenName: String? = null
    var currentFormTitle: String? = null

    /**
     * Flows that have information about screen status/view
     */
    var flows = ArrayList<ScreenFlowItem>()

    /**
     * Getting flows only that has active status
     */
    val activeFlows: List<ScreenFlowItem>
        get() = flows.filter { it.isActive }

    fun clean() {
        currentFlowScreenName = null
        currentFormTitle = null
        // Assigns a new list instead of clearing, so a list reference taken before clean() keeps
        // its old items.
        flows = ArrayList()
    }
}
