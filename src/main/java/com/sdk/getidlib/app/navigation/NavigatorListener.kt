/*
 * Receives the key of each screen the navigator creates a fragment for.
 */
package com.sdk.getidlib.app.navigation

interface NavigatorListener {
    fun currentScreen(screenKey: String)
}
