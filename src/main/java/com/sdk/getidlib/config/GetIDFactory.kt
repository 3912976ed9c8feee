/*
 * Starts the verification activity and keeps a process-wide DI container alive while it runs. Each
 * setup overload turns on vector resources, creates a fresh DI from the given context, and
 * launches GetIdActivity with the credential, url and configuration as Intent extras. It then
 * wraps the caller's event listener. The wrapper passes on every event and, when it sees a common
 * event named "on-stop", calls onDestroy, which cleans the container and clears the shared di
 * field. The two overloads differ only in whether they send an API key or a token.
 */
package com.sdk.getidlib.config

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatDelegate

import com.sdk.getidlib.app.common.receivers.BroadcastReceiverListener
import com.sdk.getidlib.app.common.receivers.BroadcastReceiverManager
import com.sdk.getidlib.app.common.receivers.event.Event
import com.sdk.getidlib.app.common.receivers.event.EventType
import com.sdk.getidlib.app.di.DI
import com.sdk.getidlib.ui.activity.GetIdActivity

class GetIDFactory {

    companion object {
        /**
         * Shared by all instances. It is null before setup and after onDestroy.
         */
        var di: DI? = null
        /**
         * Call this only after setup: di!! throws a NullPointerException when di is already null,
         * for example if onDestroy runs twice.
         */
        fun onDestroy() {
            di!!.clean()
            di = null
        }
    }

    @Deprecated(
        message =
        "Use fun setup(context: Context, config: ConfigurationPreset? , token: String, url: String, eventListener: BroadcastReceiverListener?)"
    )

    /**
     * Key-based launch: the activity gets the key under the "apiKey" extra, while the other
     * overload sends "token".
     */
    fun setup(
        context: Context,
        apiKey: String,
        url: String,
        config: ConfigurationPreset? = null,
        eventListener: BroadcastReceiverListener? = null
    ) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        di = DI(context)
        startActivityWithKey(context, apiKey, url, config)
        initListeners(context, eventListener)
        initCrashlytics()
    }

    fun setup(
        context: Context,
        config: ConfigurationPreset? = null,
        token: String,
        url: String,
        eventListener: BroadcastReceiverListener? = null
    ) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // The di field is set before the listener is wired, so an on-stop event that reaches
        // onDestroy finds a non-null container.
        di = DI(context)
        startActivityWithToken(context, token, url, config)
        initListeners(context, eventListener)
        initCrashlytics()
    }

    private fun startActivityWithKey(context: Context,
                                     apiKey: String,
                                     url: String,
                                     config: ConfigurationPreset?) {
        val intent = Intent(context, GetIdActivity::class.java).apply {
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an Activity, such
            // as an application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            putExtra("apiKey", apiKey)
            putExtra("url", url)
            putExtra("configuration", config)
        }
        context.startActivity(intent)
    }

    private fun startActivityWithToken(
        context: Context,
        token: String,
        url: String,
        config: ConfigurationPreset?
    ) {
        val intent = Intent(context, GetIdActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            putExtra("url", url)
            putExtra("configuration", config)
            putExtra("token", token)
        }
        context.startActivity(intent)
    }

    private fun initListeners(context: Context, eventListener: BroadcastReceiverListener?) {
        // The wrapper is built even when eventListener is null, so on-stop cleanup still runs
        // without a caller listener.
        val localEventReceiver = object : BroadcastReceiverListener {
            override fun onReceive(event: Event) {
                // The caller sees each event before cleanup, including the on-stop event itself.
                eventListener?.onReceive(event)
                if (isEventOnStop(event)) {
                    onDestroy()
                }
            }
        }
        // The wrapper is handed to BroadcastReceiverManager, and no reference to it is kept in
        // this class.
        BroadcastReceiverManager(context, localEventReceiver)

    }

    private fun isEventOnStop(event: Event): Boolean {
        if (event.eventType == EventType.EVENT_COMMON) {
            // Assumes every EVENT_COMMON event carries eventCommon; a null one throws here.
            val eventCommon = event.eventCommon!!
            // This is an exact, case-sensitive match, so any other common event name falls through
            // to false.
            if (eventCommon.event == "on-stop") {
                return true
            }
        }
        return false
    }

    private fun initCrashlytics() {}
}
