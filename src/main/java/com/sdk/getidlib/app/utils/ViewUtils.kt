/*
 * Reads the platform's status bar and action bar heights in pixels, and returns 0 when a value
 * cannot be found.
 */
package com.sdk.getidlib.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue

object ViewUtils {

    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resources = context.resources
        if (resources != null) {
            val resourceId =
                context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = context.resources.getDimensionPixelSize(resourceId)
            }
        }
        return result
    }

    @SuppressLint("InlinedApi")
    fun getActionBarHeight(context: Context): Int {
        var actionBarHeight = 0
        val tv = TypedValue()
        // Passing true resolves references, so tv.data holds a complex dimension. If the attribute
        // does not resolve, the height stays 0.
        if (context.theme != null && context.theme.resolveAttribute(
                android.R.attr.actionBarSize, tv, true
            )
        ) {
            val dimensionData: Int = tv.data
            // Converts the complex dimension to pixels for this display, e.g. 56 dp at density 3
            // becomes 168.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(dimensionData, context.resources.displayMetrics)

        }
        return actionBarHeight

    }

}
