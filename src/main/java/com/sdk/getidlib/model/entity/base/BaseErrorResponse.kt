/*
 * Concrete BaseResponse with no added fields, for responses where only the status and error fields
 * matter.
 */
package com.sdk.getidlib.model.entity.base

class BaseErrorResponse : BaseResponse()
