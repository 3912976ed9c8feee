package com.sdk.getidlib.forms

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.reginald.editspinner.EditSpinner
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.ui.features.consent.ConsentFragment
import com.sdk.getidlib.ui.features.form.FormFieldsFragment

/** A finger's tap: down and up on the view's middle, so disabled views and touch listeners act as on a device. */
fun tap(view: View) {
    // One timestamp serves as both down and event time, so the pair reads as an instant press with
    // no hold between.
    val time = SystemClock.uptimeMillis()
    val x = view.width / 2f
    val y = view.height / 2f
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val event = MotionEvent.obtain(time, time, action, x, y, 0)
        view.dispatchTouchEvent(event)
        // Each obtained event goes back to the pool once dispatched; a fresh one is obtained for
        // the next action.
        event.recycle()
    }
}

/** Ticks the consent screen's box and agrees. */
fun HostRun.passConsent() {
    val consent = waitForScreen<ConsentFragment>().requireView()
    consent.findViewById<View>(R.id.ivConsent).performClick()
    consent.findViewById<View>(R.id.tvAccept).performClick()
}

/** The form screen's rows, once bound. */
fun HostRun.formRows(count: Int): List<View> {
    val list = waitForScreen<FormFieldsFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
    // Rows are bound after the screen shows; getChildAt sees only attached rows, so the wait must
    // come before the map.
    waitUntil("$count form rows") { list.childCount == count }
    return (0 until count).map { list.getChildAt(it) }
}

fun View.field(): EditSpinner = findViewById(R.id.eSField)

/**
 * Fails at once if no screen is shown.
 */
fun HostRun.accept(): TextView = screen()!!.requireView().findViewById(R.id.tvAccept)
