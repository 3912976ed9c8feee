/*
 * Resolves LocalBroadcastManager once at construction and returns that same instance on every
 * call; getInstance already returns a process-wide singleton.
 */
package com.sdk.getidlib.app.di.service

import android.content.Context

import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal class ServiceModule(context: Context): ServiceComponent {

    private val localBroadcast: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)

    override fun getLocalBroadcast(): LocalBroadcastManager = localBroadcast
}
