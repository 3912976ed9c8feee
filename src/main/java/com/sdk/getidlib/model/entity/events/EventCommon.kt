/*
 * Wraps one nullable event string in a Parcelable that @Parcelize generates.
 */
package com.sdk.getidlib.model.entity.events

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class EventCommon(
    var event: String? = null
) : Parcelable
