/*
 * Retrofit endpoint that posts a flow event to /sdk/v1/event. The returned Response lets the
 * caller inspect HTTP status and the wrapped BaseResponse payload.
 */
package com.sdk.getidlib.model.data.service

import com.sdk.getidlib.model.entity.base.BaseResponse
import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.events.FlowEventRequest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AppJwtService {

    @POST("/sdk/v1/event")
    suspend fun sendIntermediateStatus(
            @Body flowEvent: FlowEventRequest
    ): Response<DataResponse<BaseResponse>>
}
