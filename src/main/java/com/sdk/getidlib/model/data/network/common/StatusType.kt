/*
 * Names the HTTP status codes for success and for rejected input data.
 */
package com.sdk.getidlib.model.data.network.common

object StatusType {
    const val OK = 200
    const val INVALID_INPUT_DATA = 400
}
