/*
 * Declares the callback that receives each Event delivered through broadcasts.
 */
package com.sdk.getidlib.app.common.receivers

import com.sdk.getidlib.app.common.receivers.event.Event

interface BroadcastReceiverListener {
    fun onReceive(event: Event)
}
