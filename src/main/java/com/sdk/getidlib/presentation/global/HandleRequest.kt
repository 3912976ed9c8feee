/*
 * Runs a Retrofit call on the IO dispatcher in the presenter scope. It turns the response or any
 * exception into an error text. It always calls returnFun afterwards, with null whenever the call
 * failed.
 */
package com.sdk.getidlib.presentation.global

import android.app.Activity
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.HttpException
import retrofit2.Response

fun <T> BasePresenterImpl<*>.handleRequest(
    isProgressScreen: Boolean = false,
    request: (suspend () -> Response<T>?),
    returnFun: ((T?) -> Unit)
): Job = presenterScope.launch {
    var returnData: T? = null

    var error: String? = null

    if (!isProgressScreen) view.showLoading()
    try {

        // A null response fails this !! and so ends in the generic Throwable branch.
        val response = withContext(Dispatchers.IO) { request() }!!

        if (response.isSuccessful) {
            if (response.body() == null) {
                error = "empty response"
            } else returnData = response.body()!!
        } else {
            // On 401 the activity is finished without setting an error text, but returnFun still
            // runs with null.
            if (response.code() == 401) {
                Log.e("request", "Invalid token")
                (view.getViewContext() as Activity).finish()
            } else
                error = getErrorMessage(response.errorBody()).errorMessage!!.message
        }
    } catch (exception: HttpException) {
        error = exception.code().toString()
        Log.e("request", exception.message, exception)
    } catch (throwable: Throwable) {
        error = "Ooops: Something else went wrong"
        Log.e("request", throwable.message, throwable)
    }

    // With isProgressScreen true, loading and toast are both skipped, so the caller learns of
    // failure only through a null argument.
    if (!isProgressScreen) {
        view.hideLoading()
        view.showToast(error)
    }
    returnFun(returnData)
}
