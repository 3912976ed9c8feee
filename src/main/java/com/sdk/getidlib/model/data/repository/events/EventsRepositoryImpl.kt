/*
 * Turns SDK events into Parcelable Event objects and broadcasts them in-process with
 * LocalBroadcastManager under the action EVENT_DATA, with the payload stored under the extra DATA.
 * Screen status changes also post a flow-event request to the server on a background coroutine,
 * built with the session, trace and SDK version from SetupRepository. The broadcast is sent right
 * away and does not wait for that request. When the server reports an existing customer id, the
 * caller's callback runs and a further common event is broadcast.
 */
package com.sdk.getidlib.model.data.repository.events

import android.content.Intent
import android.os.Parcelable
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sdk.getidlib.app.common.receivers.event.Event
import com.sdk.getidlib.app.common.receivers.event.EventType
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.model.entity.base.RequestMetadata
import com.sdk.getidlib.model.entity.events.EventCommon
import com.sdk.getidlib.model.entity.events.EventScreen
import com.sdk.getidlib.model.entity.events.FlowEventRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class EventsRepositoryImpl(
    private val networkComponent: NetworkComponent,
    private val localBroadcast: LocalBroadcastManager,
    private val setupRepository: SetupRepository
) : EventsRepository {

    companion object {
        /**
         * Receivers must register for this action and read the event from the DATA extra.
         */
        const val EVENT_DATA = "event_data"
        const val DATA = "data"
        /**
         * Response code that, together with the status "customerId_exists", triggers the caller's
         * callback.
         */
        const val EA_ID_ALREADY_EXISTS = 400
    }

    override fun sendCommonEvent(event: String) {
        val commonEvent = Event(
            eventType = EventType.EVENT_COMMON,
            EventCommon(
                event = event
            ),
            value = null
        )
        sendBroadcast(commonEvent)
    }

    override fun sendStatusOpenedScreen(screen: String, action: () -> Unit) {

        sendEventScreen(EventScreen(screen, "started"), action)
    }


    override fun sendStatusLeavedScreen(screen: String, action: () -> Unit) {

        sendEventScreen(EventScreen(screen, "completed"), action)
    }

    override fun sendStatusGoBackScreen(screen: String, action: () -> Unit) {

        sendEventScreen(EventScreen(screen, "go-back"), action)
    }

    override fun sendError(errorText: String) {

        // The error text is carried in the value field of the event.
        val errorEvent = Event(
            eventType = EventType.EVENT_ERROR,
            value = errorText
        )
        sendBroadcast(errorEvent)
    }

    override fun sendApplicationId(id: String) {

        val applicationIdEvent = Event(
            eventType = EventType.EVENT_ID_APPLICATION,
            value = id
        )
        sendBroadcast(applicationIdEvent)
    }

    private fun sendEventScreen(eventScreen: EventScreen, action: () -> Unit) {

        // The request runs asynchronously, so the screen broadcast below goes out before any
        // server reply and before action can run.
        sendStatusRequest(eventScreen, action)

        val event = Event(EventType.EVENT_SCREEN, null, eventScreen, null)
        sendBroadcast(event)
    }

    private fun sendStatusRequest(eventScreen: EventScreen, action: () -> Unit): Job {

        // The coroutine starts on Main so that action and the follow-up broadcast run on the main
        // thread, and only the request itself moves to IO. The returned Job is ignored by
        // sendEventScreen, so nothing here cancels it.
        return GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = withContext(Dispatchers.IO) {
                    val metadata = RequestMetadata(
                        setupRepository.getSessionId(),
                        setupRepository.getTraceId(),
                        setupRepository.getSdkVersion(),
                        "android"
                    )
                    networkComponent.appJwtService().sendIntermediateStatus(
                        FlowEventRequest(
                            eventScreen = eventScreen,
                            metadata = metadata
                        )
                    )

                }

                if (response.body() != null) {
                    // Both the status text and the response code must match; any other body, or a
                    // null body, ends the coroutine without further effect.
                    if (response.body()!!.statusCode.equals("customerId_exists")) {

                        when (response.body()!!.responseCode) {
                            EA_ID_ALREADY_EXISTS -> {
                                action()
                                sendCommonEvent("ea-id-already-exists")
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any exception from the request or from the callback is only logged, so no error
                // event is broadcast for it.
                Log.e("Ooops:", " Something else went wrong")
                Log.e("request", e.message, e)
            }
        }
    }

    private fun sendBroadcast(data: Parcelable) {

        val intent = Intent(EVENT_DATA).apply {
            putExtra(DATA, data)
        }
        localBroadcast.sendBroadcast(intent)
    }
}
