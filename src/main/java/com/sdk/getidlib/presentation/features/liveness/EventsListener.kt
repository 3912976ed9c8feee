/*
 * Callbacks for a recognized face and for a fatal error.
 */
package com.sdk.getidlib.presentation.features.liveness

interface EventsListener {

    fun showFatalErrorScreen()
    fun recognized()

}
