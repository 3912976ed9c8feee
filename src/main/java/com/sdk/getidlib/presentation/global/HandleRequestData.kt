/*
 * Runs a DataResponse request on the IO dispatcher in the presenter scope, with loading shown
 * before and hidden after. It passes non-null data to returnFun, or else shows a toast chosen from
 * the response codes.
 */
package com.sdk.getidlib.presentation.global

import android.util.Log

import com.sdk.getidlib.model.entity.base.DataResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun <T> BasePresenterImpl<*>.handleRequestData(
    request: (suspend () -> DataResponse<T>),
    returnFun: ((T) -> Unit)
): Job = presenterScope.launch {
    view.showLoading()
    lateinit var error: String
    try {
        val response = withContext(Dispatchers.IO) { request() }
        when {
            // These branches are checked in order: the 400 schema-version and 401 cases must come
            // before the generic null-data branch, or it would take them.
            response.data == null && response.responseCode == 400
                    && response.statusCode == "invalid_schema_version" -> {
                view.showToast("The SDK version is newer than the server’s version")
            }
            response.data == null && response.responseCode == 401 -> {
                view.showToast("Invalid token. Maybe, the session is expired")
            }
            response.data == null -> {
                view.showToast(response.errorMessage!!.message)
            }
            else -> {
                // returnFun runs inside the try, so an exception it throws also ends in the
                // generic toast.
                returnFun(response.data!!)
            }
        }
    } catch (throwable: Throwable) {
        error = "Ooops: Something else went wrong"
        view.showToast(error)
        Log.e("request", throwable.message, throwable)
    }
    view.hideLoading()
}
