/*
 * Passes Android broadcasts on to a BroadcastReceiverListener by reading a parcelable Event from
 * the intent's "data" extra.
 */
package com.sdk.getidlib.app.common.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.sdk.getidlib.app.common.receivers.event.Event

class EventBroadcastReceiver(
    private val listener: BroadcastReceiverListener
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val event = intent?.getParcelableExtra<Event>("data")
        // A null intent, or one without that extra, is ignored.
        event?.let {
            listener.onReceive(event)
        }
    }
}
