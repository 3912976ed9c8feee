/*
 * Registers a local broadcast receiver for "event_data" intents when constructed, and wraps the
 * caller's listener so each decoded Event is passed on to it. Each event is checked before it is
 * forwarded. A common event named "on-stop" unregisters the receiver, so that event is the last
 * one delivered. The receiver field is set only during initialization, and that same instance is
 * the one unregistered later.
 */
package com.sdk.getidlib.app.common.receivers

import android.content.Context
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.sdk.getidlib.app.common.receivers.event.Event
import com.sdk.getidlib.app.common.receivers.event.EventType

class BroadcastReceiverManager(
    context: Context,
    eventListener: BroadcastReceiverListener
) {

    private lateinit var eventBroadcastReceiver: EventBroadcastReceiver

    init {
        initBroadcastReceivers(context, eventListener)
    }

    private fun initBroadcastReceivers(
        context: Context,
        eventListener: BroadcastReceiverListener?
    ) {
        // With no listener nothing is registered and eventBroadcastReceiver stays uninitialized.
        val listener = eventListener ?: return

        eventBroadcastReceiver = EventBroadcastReceiver(
            object : BroadcastReceiverListener {

                override fun onReceive(event: Event) {
                    // Unregistering first still lets the current on-stop event reach the listener,
                    // but later broadcasts are no longer received.
                    checkIsNeedToUnregisterReceiver(context, event)
                    listener.onReceive(event)
                }
            }
        )
        val manager = LocalBroadcastManager.getInstance(context)
        manager.registerReceiver(eventBroadcastReceiver, IntentFilter("event_data"))
    }

    private fun checkIsNeedToUnregisterReceiver(
        context: Context,
        event: Event
    ) {
        if (isEventOnStop(event)) {
            val managerDestroy: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)
            managerDestroy.unregisterReceiver(eventBroadcastReceiver)
        }
    }

    private fun isEventOnStop(event: Event): Boolean {
        return if (event.eventType == EventType.EVENT_COMMON) {
            val eventSDK = event.eventCommon
            // An EVENT_COMMON event must carry eventCommon, because a null value makes !! throw
            // here.
            eventSDK!!.event == "on-stop"
        } else false
    }
}
