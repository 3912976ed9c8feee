/*
 * Holds optional theme settings (color hex strings, a logo drawable resource and a light-theme
 * flag) as a Parcelable, so they can travel inside an Intent or Bundle.
 */
package com.sdk.getidlib.config

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class DesignColorSchema(
    var primaryColorHex: String? = null,
    var primaryDarkColorHex: String? = null,
    var accentOpacityColorHex: String? = null,
    var backgroundColorHex: String? = null,
    var logoDrawableRes: Int? = null,
    var textColorHex: String? = null,
    var isLightTheme: Boolean = false,
) : Parcelable
