/*
 * Describes one form field and its entered value; name is the only constructor property without a
 * default.
 */
package com.sdk.getidlib.model.app.form

import android.os.Parcelable

import java.io.File
import java.util.UUID

import kotlinx.android.parcel.Parcelize

@Parcelize
data class FormField(
    var title: String = "Title",
    var name: String,
    var valueType: FormValueType = FormValueType.TEXT,
    var category: CategoryType = CategoryType.CUSTOM,
    var customValues: ArrayList<String> = arrayListOf(),
    var file: File? = null,
    var value: String = "",
    var isHidden: Boolean = false,
    var isOptional: Boolean = false
) : Parcelable {
    /**
     * Declared outside the constructor, so Parcelize, equals, hashCode and copy all ignore it;
     * each new instance, including one read back from a Parcel, gets a fresh random id.
     */
    var id: String = UUID.randomUUID().toString()
}
