/*
 * Holds a text and an Int duration (default 10) as a Parcelable, so the values can pass through a
 * Bundle.
 */
package com.sdk.getidlib.model.app.video_recording

import android.os.Parcelable
import com.sdk.getidlib.helpers.empty
import kotlinx.android.parcel.Parcelize

@Parcelize
data class VideoRecordingConfig(var readableText: String = String.empty,
                                var duration: Int = 10) : Parcelable
