/*
 * Lists the categories a form field can have; CUSTOM is the default that FormField uses when no
 * category is given.
 */
package com.sdk.getidlib.model.app.form

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
enum class CategoryType : Parcelable {
    FIRST_NAME,
    LAST_NAME,
    EMAIL,
    ADDRESS,
    BIRTH_PLACE,
    NATIONALITY,
    PERSONAL_NUMBER,
    SEX,
    DATE_OF_BIRTH,
    CUSTOM
}
