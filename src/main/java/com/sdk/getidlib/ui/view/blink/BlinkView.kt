package com.sdk.getidlib.ui.view.blink

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * White layer over the camera preview that flashes once on blink(), to show that a picture was
 * taken. It is transparent the rest of the time and takes no touches.
 */
class BlinkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val BLINK_MILLIS = 200L
    }

    init {
        setBackgroundColor(Color.WHITE)
        alpha = 0f
    }

    fun blink() {
        animate().cancel()
        alpha = 1f
        animate().alpha(0f).setDuration(BLINK_MILLIS).start()
    }
}
