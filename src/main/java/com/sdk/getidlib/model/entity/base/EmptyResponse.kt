/*
 * A BaseResponse with no payload, for calls whose reply carries only status fields.
 */
package com.sdk.getidlib.model.entity.base

class EmptyResponse : BaseResponse()
