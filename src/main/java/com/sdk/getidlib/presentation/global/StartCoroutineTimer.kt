package com.sdk.getidlib.presentation.global

import kotlinx.coroutines.delay

// Runs the action after the initial delay; repeats it forever when repeatMillis is positive.
suspend fun startCoroutineTimer(delay: Long, repeatMillis: Long = 0, action: () -> Unit) {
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
