/*
 * Holds three text settings as a Parcelable, and each one defaults to String.empty until it is
 * set.
 */
package com.sdk.getidlib.model.app.thank_you

import android.os.Parcelable
import com.sdk.getidlib.helpers.empty
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ThankYouConfig(var title: String = String.empty,
                          var detailsText: String = String.empty,
                          var buttonTitle: String = String.empty) : Parcelable
