/*
 * Describes where the current screen sits within a flow, or why none does.
 */
package com.sdk.getidlib.model.app.flow

enum class FlowScreenPositionState {
    NOT_INITIALIZED,
    EMPTY_FLOW,
    CURRENT_LAST,
    NEXT_LAST,
    NEXT_IS_NOT_LAST
}
