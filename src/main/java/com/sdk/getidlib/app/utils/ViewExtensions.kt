/*
 * Extension helpers for view and menu visibility, text colour and drawable tint from hex strings,
 * and dp-to-pixel conversion.
 */
package com.sdk.getidlib.app.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * When hiding, invisibleGone true gives GONE, which frees the layout space; false gives INVISIBLE,
 * which keeps it.
 */
fun View.setVisibility(isVisible: Boolean, invisibleGone: Boolean = false) {
    if (isVisible) {
        show()
    } else {
        if (invisibleGone) {
            gone()
        } else {
            hide()
        }
    }
}

fun View.show() {
    // Assigns only when the state actually changes. hide and gone below follow the same rule.
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

fun View.hide() {
    if (visibility != View.INVISIBLE) {
        visibility = View.INVISIBLE
    }
}

fun View.gone() {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun MenuItem.show() {
    this.isVisible = true
}

fun MenuItem.hide() {
    this.isVisible = false
}

/**
 * Null or blank input leaves the colour unchanged; any other malformed string makes parseColor
 * throw.
 */
fun TextView.setTextColor(colorHex: String?) {
    if (!colorHex.isNullOrBlank()) {
        this.setTextColor(Color.parseColor(colorHex))
    }
}

/**
 * Uses this context's display metrics, e.g. at density 2.0, 16 dp becomes 32f.
 */
fun Context.dpSize(size: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
        resources.displayMetrics)
}

fun Drawable?.addTint(colorHex: String?, isChecked: Boolean) {
    if(this != null && colorHex != null) {
        // Checked drawables are tinted at full opacity and unchecked ones at 50%, which is alpha
        // 0x80.
        val tintTran: Int = if (isChecked) 100 else 50
        this.setTint(ColorTransparentUtils.convertIntoColor(colorHex, tintTran))
    }
}

fun convertDpToPixel(dp: Float): Float {
    // Uses system resources instead of a context. Example: densityDpi 480 gives a factor of 3, so
    // 10.5 dp becomes 31.5, rounded to 32f.
    return (dp * (Resources.getSystem().displayMetrics.densityDpi / 160f)).roundToInt()
        .toFloat()
}
