/*
 * Holds selfie settings as a Parcelable, by default a three-second video with guidelines shown.
 */
package com.sdk.getidlib.model.app.selfie

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SelfieConfig(var selfieVideoSecondsDuration: Int = 3,
                        var isShowGuidelines: Boolean = true) : Parcelable
