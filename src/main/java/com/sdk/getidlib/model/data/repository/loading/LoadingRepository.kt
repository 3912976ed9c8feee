/*
 * Declares the one suspend call that submits the assembled verification data and returns the raw
 * response.
 */
package com.sdk.getidlib.model.data.repository.loading

import com.sdk.getidlib.model.entity.ea.VerifyDataResponse
import retrofit2.Response

interface LoadingRepository {
    suspend fun sendEnvelopedApp(): Response<VerifyDataResponse>
}
