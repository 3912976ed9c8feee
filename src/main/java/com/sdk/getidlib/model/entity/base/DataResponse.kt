/*
 * Wraps an optional payload of type T. The generated equals and hashCode compare only data, not
 * the inherited status fields.
 */
package com.sdk.getidlib.model.entity.base

data class DataResponse<T> (
        var data: T? = null
) : BaseResponse()
