/*
 * Describes one media entry as Gson maps it between JSON and Kotlin, with every field optional.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Property imageId maps to the JSON key imageID; since all parameters default to null, Kotlin also
 * generates a no-argument constructor.
 */
internal data class Media(

    @SerializedName("size")
    @Expose
    val size: Int? = null,
    @SerializedName("imageID")
    @Expose
    val imageId: String? = null,
    @SerializedName("mediaType")
    @Expose
    val mediaType: String? = null,
    @SerializedName("kind")
    @Expose
    val kind: String? = null,
    @SerializedName("blob")
    @Expose
    val blob: String? = null
)
