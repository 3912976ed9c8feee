/*
 * Request body that sends an EventScreen under the JSON key "event" along with metadata; Gson
 * leaves out null fields by default.
 */
package com.sdk.getidlib.model.entity.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.sdk.getidlib.model.entity.base.RequestMetadata

data class FlowEventRequest(
    @SerializedName("event")
    @Expose
    var eventScreen: EventScreen? = null,
    @SerializedName("metadata")
    @Expose
    var metadata: RequestMetadata? = null
)
