/*
 * Holds two string event constants, written in lowercase hyphenated form.
 */
package com.sdk.getidlib.model.app.event

internal object EventCommonType {
    const val ON_STOP = "on-stop"

    const val EA_ID_ALREADY_EXISTS = "ea-id-already-exists"
}
