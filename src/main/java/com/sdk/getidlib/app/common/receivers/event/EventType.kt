/*
 * Parcelable kinds of Event that receivers branch on, as with EVENT_COMMON.
 */
package com.sdk.getidlib.app.common.receivers.event

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
enum class EventType : Parcelable {
	EVENT_COMMON,
	EVENT_SCREEN,
	EVENT_ID_APPLICATION,
	EVENT_ERROR
}
