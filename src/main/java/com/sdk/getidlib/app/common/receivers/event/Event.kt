/*
 * Parcelable broadcast payload holding a type, optional common or screen details and a text value,
 * sent as an Intent extra.
 */
package com.sdk.getidlib.app.common.receivers.event

import android.os.Parcelable

import com.sdk.getidlib.model.entity.events.EventCommon
import com.sdk.getidlib.model.entity.events.EventScreen

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Event(
    var eventType: EventType,
    var eventCommon: EventCommon? = null,
    var eventScreen: EventScreen? = null,
    var value: String?
) : Parcelable
