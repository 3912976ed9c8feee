/*
 * Groups a customerId, Metadata and lists of Field, Document and Face entries into one Gson
 * object; an absent section stays null, not an empty list.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class EnvelopedApplication(
    @SerializedName("customerId")
    @Expose
    var customerId: String? = null,

    @SerializedName("metadata")
    @Expose
    var metadata: Metadata? = null,

    @SerializedName("fields")
    @Expose
    var fields: List<Field>? = null,

    @SerializedName("documents")
    @Expose
    var documents: List<Document>? = null,

    @SerializedName("faces")
    @Expose
    var faces: List<Face>? = null
)
