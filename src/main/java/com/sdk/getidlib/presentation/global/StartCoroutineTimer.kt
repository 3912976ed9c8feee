package com.sdk.getidlib.presentation.global

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Runs the action after the initial delay; repeats it forever when repeatMillis is positive.
fun BasePresenterImpl<*>.startCoroutineTimer(delay: Long, repeatMillis: Long = 0, action: () -> Unit): Job =
    presenterScope.launch {
    delay(delay)
    // Zero or negative repeatMillis runs the action once; the repeating loop ends only through
    // cancellation.
    if (repeatMillis > 0) {
        while (true) {
            action()
            delay(repeatMillis)
        }
    } else {
        action()
    }
}
