/*
 * Shared request parameter names. JWT_KEY is the form field that both configuration requests use.
 */
package com.sdk.getidlib.model.data.service

object ServiceParams {
    const val API_KEY = "apikey"
    const val JWT_KEY = "jwt"
    const val LIVENESS_JWT_KEY = "liveness_jwt"
}
