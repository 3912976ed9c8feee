/*
 * Gives repositories the in-process LocalBroadcastManager, which the events repository receives.
 */
package com.sdk.getidlib.app.di.service

import androidx.localbroadcastmanager.content.LocalBroadcastManager

interface ServiceComponent {
    fun getLocalBroadcast(): LocalBroadcastManager
}
