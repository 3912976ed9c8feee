/*
 * Holds form settings as a Parcelable; formFields groups field lists under string keys and is
 * empty by default.
 */
package com.sdk.getidlib.model.app.form

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class FormConfig(
    var isNeedToShowConsentOnForm: Boolean = false,
    var formFields: Map<String, ArrayList<FormField>> = mapOf()
) : Parcelable
