/*
 * Declares the event-reporting operations: screen status changes with a callback, plain events,
 * the application id and error text.
 */
package com.sdk.getidlib.model.data.repository.events

interface EventsRepository {
    fun sendCommonEvent(event: String)
    fun sendStatusOpenedScreen(screen: String, action:() -> Unit)
    fun sendStatusLeavedScreen(screen: String, action: () -> Unit)
    fun sendStatusGoBackScreen(screen: String, action: () -> Unit)
    fun sendApplicationId(id: String)
    fun sendError(errorText: String)
}
