/*
 * Holds a document check result extending BaseResponse: extracted fields, issuing country, type
 * and sides conclusion, all nullable; the conclusion stays a plain String, not
 * DocumentSidesConclusionEnum.
 */
package com.sdk.getidlib.model.entity.documents

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.sdk.getidlib.model.entity.base.BaseResponse

data class DocumentData(
    @SerializedName("extractedData")
    @Expose
    var extractedData: List<Field>?,
    @SerializedName("issuingCountry")
    @Expose
    var issuingCountry: String?,
    @SerializedName("documentType")
    @Expose
    var documentType: String?,
    @SerializedName("documentSidesConclusion")
    @Expose
    var documentSidesConclusion: String?
) : BaseResponse()
