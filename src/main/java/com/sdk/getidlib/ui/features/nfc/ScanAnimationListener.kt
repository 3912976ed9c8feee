package com.sdk.getidlib.ui.features.nfc

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.sdk.getidlib.R
import java.util.Timer

/**
 * Each time the phone image reaches the document, pauses the animation and shows the done mark;
 * ScanAnimationTask hides the mark and resumes the animation a moment later.
 */
internal class ScanAnimationListener(
    val animator: Animator,
    private var count: Int,
    val fragment: Fragment
) : AnimatorListenerAdapter() {

    companion object {
        private const val DONE_MARK_MILLIS = 1000L
    }

    /**
     * A daemon timer, so it does not keep the process alive. ScanAnimationTask runs on the timer's
     * thread.
     */
    private val timer = Timer(true)

    // The animation reverses on every repeat, so odd repeats end the move down onto the document.
    override fun onAnimationRepeat(animation: Animator) {
        // The count starts at the constructor value, so parity is relative to it.
        count++
        if (count % 2 == 1) {
            animator.pause()
            // Skipped once the fragment's view is gone.
            fragment.view?.findViewById<AppCompatImageView>(R.id.ivDone)?.visibility = View.VISIBLE
            timer.schedule(ScanAnimationTask(this), DONE_MARK_MILLIS)
        }
    }
}
