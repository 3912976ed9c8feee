/*
 * Response model that adds the JSON id, stored as applicationId, to the fields of BaseResponse.
 */
package com.sdk.getidlib.model.entity.ea

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.sdk.getidlib.model.entity.base.BaseResponse

class VerifyDataResponse(
    applicationId: String
) : BaseResponse() {

    /**
     * The constructor argument only sets the initial value, and Gson overwrites it from the id key
     * when parsing.
     */
    @SerializedName("id")
    @Expose
    var applicationId: String = applicationId
}
