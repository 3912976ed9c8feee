/*
 * Callback receiving a typed body on success or an error string.
 */
package com.sdk.getidlib.model.data.network

interface ResponseListener<T> {
    fun onSuccess(body: T)
    fun onError(error: String)
}
