/*
 * Hides the liveness status dialog when its button is tapped, then runs the callback held by the
 * StatusDialogRunnable that showed it.
 */
package com.sdk.getidlib.ui.features.liveness

import android.view.View
import android.widget.FrameLayout

import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.gone

internal class StatusDialogAcceptListener(val runnable: StatusDialogRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        runnable.fragment.requireView().findViewById<FrameLayout>(R.id.frameLivenessCheckStatusDialog)?.gone()
        runnable.onClick()
    }
}
