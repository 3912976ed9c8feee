/*
 * Retrofit service for the main SDK endpoints: configuration, document and selfie uploads, the
 * combined verification submission, and the supported-documents list. Each method is a suspend
 * function that returns a Retrofit Response. HTTP error codes therefore do not throw, and callers
 * must check isSuccessful themselves.
 */
package com.sdk.getidlib.model.data.service

import com.sdk.getidlib.model.entity.documents.DocumentData
import com.sdk.getidlib.model.entity.ea.VerifyDataResponse
import com.sdk.getidlib.model.entity.permisions.Permissions
import com.sdk.getidlib.model.entity.selfie.SelfieData

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface AppService {
    /**
     * Sends the jwt as a form field named by ServiceParams.JWT_KEY. JwtService.verifyJwt posts to
     * the same path but parses a different response type.
     */
    @FormUrlEncoded
    @POST("/sdk/v1/configuration")
    suspend fun getPermissions(@Field(ServiceParams.JWT_KEY) jwt: String?): Response<Permissions>

    @Multipart
    @POST("/sdk/v1/verify-data")
    suspend fun sendEA(
            @Part("data") data: RequestBody,
            @Part front: MultipartBody.Part?,
            @Part back: MultipartBody.Part?,
            @Part selfie: MultipartBody.Part?,
            @Part nfcPhoto: MultipartBody.Part?,
            @Part selfieVideo: MultipartBody.Part?,
            @Part livenessVideo: MultipartBody.Part?,
            @Part livenessFullFace: MultipartBody.Part?,
            @Part additionalFiles: MutableList<MultipartBody.Part>?
    ): Response<VerifyDataResponse>

    @Multipart
    @POST("/sdk/v1/document")
    suspend fun sendDocumentPhoto(
            @Part front: MultipartBody.Part?,
            @Part back: MultipartBody.Part?
    ): Response<DocumentData>

    /**
     * The metadata part is sent alongside the selfie image, and the selfie part may be null.
     */
    @Multipart
    @POST("/sdk/v1/selfie")
    suspend fun checkSelfie(
            @Part("metadata") metadata: RequestBody,
            @Part selfie: MultipartBody.Part?
    ): Response<SelfieData>

    /**
     * Returns the raw body unparsed, so decoding is left to the caller.
     */
    @GET("/sdk/v1/supported-documents")
    suspend fun getSupportedDocuments(): Response<ResponseBody>
}
