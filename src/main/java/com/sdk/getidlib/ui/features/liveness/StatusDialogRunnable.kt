/*
 * Shows the liveness status dialog filled with a given image, title, description and button label.
 * It wires the button to a StatusDialogAcceptListener, which hides the dialog and then invokes
 * onClick. Because it is a Runnable, it can be posted to run later. It does nothing if the dialog
 * frame is not found in the fragment's view.
 */
package com.sdk.getidlib.ui.features.liveness

import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.show

internal class StatusDialogRunnable(
    val fragment: LivenessFragment,
    @DrawableRes val image: Int,
    val title: String,
    val description: String,
    @StringRes val buttonTitle: Int,
    val onClick: () -> Unit
) : Runnable {
    override fun run() {
        if (fragment.requireView().findViewById<FrameLayout>(R.id.frameLivenessCheckStatusDialog) != null) {
            fragment.requireView().findViewById<FrameLayout>(R.id.frameLivenessCheckStatusDialog)?.show()
            fragment.requireView().findViewById<AppCompatImageView>(R.id.ivStatusDialogImage).setImageResource(image)
            fragment.requireView().findViewById<AppCompatTextView>(R.id.tvStatusDialogTitle).text = title
            fragment.requireView().findViewById<AppCompatTextView>(R.id.tvStatusDialogDescription).text = description
            // buttonTitle is a string resource id passed to setText, while title and description
            // are plain strings.
            fragment.requireView().findViewById<AppCompatTextView>(R.id.tvStatusDialogButton).setText(buttonTitle)
            fragment.requireView().findViewById<AppCompatTextView>(R.id.tvStatusDialogButton).setOnClickListener(
                StatusDialogAcceptListener(this)
            )
        }
    }
}
