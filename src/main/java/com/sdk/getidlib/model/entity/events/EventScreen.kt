/*
 * Names a screen and its step phase, serialized by Gson under those keys and parcelable between
 * Android components.
 */
package com.sdk.getidlib.model.entity.events

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class EventScreen(
    @SerializedName("name")
    @Expose
    var name: String? = null,
    @SerializedName("stepPhase")
    @Expose
    var stepPhase: String? = null
): Parcelable
