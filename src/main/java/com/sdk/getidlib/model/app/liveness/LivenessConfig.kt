package com.sdk.getidlib.model.app.liveness

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Liveness settings of the preset; the liveness servers come from the server's configuration.
 */
@Parcelize
class LivenessConfig : Parcelable
