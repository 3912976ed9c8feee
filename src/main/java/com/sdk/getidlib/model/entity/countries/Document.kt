/*
 * Describes a document whose Parcelable code is generated by @Parcelize; title and isActive have
 * no Gson annotations and default to empty text and false.
 */
package com.sdk.getidlib.model.entity.countries

import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Document(
    var title: String = "",
    @SerializedName("composition")
    @Expose
    var composition: String? = null,
    var isActive:Boolean =  false,
    @SerializedName("name")
    @Expose
    var name: String? = null
) : Parcelable
