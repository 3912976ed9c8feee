/*
 * Holds a button's title string resource and the listener its click runs.
 */
package com.sdk.getidlib.presentation.global

import android.view.View
import androidx.annotation.StringRes

data class ButtonErrorModel(
    @StringRes val titleRes: Int,
    val onClickListener: View.OnClickListener
)
