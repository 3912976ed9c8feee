package com.sdk.getidlib.ui.features.nfc

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.sdk.getidlib.R
import java.util.TimerTask

// Hides the done mark and resumes the paused scan animation on the UI thread
internal class ScanAnimationTask(
    private val listener: ScanAnimationListener
) : TimerTask()  {
    override fun run() {
        val fragment = listener.fragment
        // The timer fires on a background thread, possibly after the fragment has been detached.
        // Skipping the update in that case avoids requireActivity throwing. The view may be gone
        // by the time the block runs, and then there is no mark to hide.
        if (fragment.isAdded){
            listener.fragment.requireActivity().runOnUiThread {
                fragment.view
                    ?.findViewById<AppCompatImageView>(R.id.ivDone)?.visibility = View.GONE
                listener.animator.resume() }
        }
    }
}
