/*
 * Lists the kinds of input a form field accepts; FormField defaults to TEXT.
 */
package com.sdk.getidlib.model.app.form

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
enum class FormValueType : Parcelable {
    TEXT,
    DATE,
    SEX,
    COUNTRY,
    CUSTOM,
    FILE
}
