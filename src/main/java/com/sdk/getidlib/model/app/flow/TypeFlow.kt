/*
 * Bundles two Int fields with a read-only list of screen flow items.
 */
package com.sdk.getidlib.model.app.flow

import com.sdk.getidlib.model.app.navigation.ScreenFlowItem

internal class TypeFlow(val drawableRes: Int, val titleRes: Int, val flowItems: List<ScreenFlowItem>)
