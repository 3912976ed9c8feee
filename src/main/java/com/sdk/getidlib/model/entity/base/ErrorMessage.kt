/*
 * Error detail with a name and a message, both nullable, which Gson reads from the keys given in
 * @SerializedName.
 */
package com.sdk.getidlib.model.entity.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ErrorMessage(
        @SerializedName("name")
        @Expose
        var name: String? = null,
        @SerializedName("message")
        @Expose
        var message: String? = null
)
