package com.sdk.getidlib.model.app.navigation

/**
 * One screen of the flow, by its screen key; form screens also carry the form's title.
 */
data class ScreenFlowItem(
    val name: String,
    val isActive: Boolean,
    val isVisible: Boolean = true,
    val formTitle: String? = null
)
