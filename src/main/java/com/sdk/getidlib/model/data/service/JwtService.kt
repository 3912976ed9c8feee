/*
 * Unlike the other services, these methods return Retrofit Call objects, so callers choose between
 * execute and enqueue. verifyJwt posts the jwt to the configuration endpoint, and getJwt requests
 * a token.
 */
package com.sdk.getidlib.model.data.service

import com.sdk.getidlib.model.entity.jwt.JwtResponse
import com.sdk.getidlib.model.entity.jwt.TimeToExpiredResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface JwtService {

    @FormUrlEncoded
    @POST("/sdk/v1/configuration")
    fun verifyJwt(@Field(ServiceParams.JWT_KEY) jwt: String): Call<TimeToExpiredResponse>

    @POST("/sdk/v1/token")
    fun getJwt(): Call<JwtResponse>
}
