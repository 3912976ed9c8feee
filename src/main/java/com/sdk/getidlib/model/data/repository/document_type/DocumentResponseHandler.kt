/*
 * Fetches the supported-documents list and turns the reply into a DataResponse that holds either
 * countries or an error, catching everything thrown. A successful body is read as JSON whose
 * countries object maps each country code to a country record. Each record is parsed with Gson and
 * tagged with its key. A failed response records the HTTP code, the status code from the error
 * body, and that body's error name and message. Exceptions, including parsing failures, become a
 * generic error entry.
 */
package com.sdk.getidlib.model.data.repository.document_type

import android.util.Log
import com.google.gson.GsonBuilder
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.model.entity.base.BaseErrorResponse
import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.base.ErrorMessage
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

internal class DocumentResponseHandler {
    suspend fun getCountries(networkComponent: NetworkComponent): DataResponse<DataCountry> {
        val dataResponse = DataResponse<DataCountry>()
        return try {
            val response = networkComponent.appService().getSupportedDocuments()
            if (response.isSuccessful) {
                // A success with no body becomes an error with no response or status code set.
                if (response.body() == null) {
                    addErrorMessage(dataResponse, "body == null", "empty response")
                } else handleResponse(dataResponse, response)
            } else {
                // The code and status go with the response, so handleRequestData can tell an
                // expired token or a newer schema apart.
                dataResponse.responseCode = response.code()
                val errorMessage = getErrorMessage(response.errorBody())
                dataResponse.statusCode = errorMessage.statusCode
                // If the error body has no errorMessage, the !! throws and the Throwable handler
                // replaces the entry with the generic error; responseCode and statusCode keep
                // their values.
                addErrorMessage(dataResponse, errorMessage.errorMessage!!.name, errorMessage.errorMessage!!.message)
            }
            dataResponse
        } catch (e: HttpException) {
            // The HTTP code, as text, becomes the error message.
            addErrorMessage(dataResponse, "HttpException", e.code().toString())
            dataResponse
        } catch (e: Throwable) {
            addErrorMessage(dataResponse, "Throwable", "Ooops: Something else went wrong")
            Log.e("request", e.message, e)
            dataResponse
        }
    }

    private fun handleResponse(dataResponse: DataResponse<DataCountry>, response: Response<ResponseBody>) {
        // string() consumes the OkHttp body, so it is read only once here.
        val data = response.body()!!.string()

        val jsonObjectCountry = JSONObject(data).getJSONObject("countries")
        dataResponse.data = DataCountry().apply {
            countries = mapData(jsonObjectCountry)
        }
    }


    private fun mapData(jsonCountries: JSONObject): ArrayList<Country> {
        val countries = arrayListOf<Country>()
        val iterator = jsonCountries.keys()

        while (iterator.hasNext()) {
            val countryCode = iterator.next()
            // Each value is serialised back to text for Gson, and the key becomes the country
            // code, so a key "DE" yields a Country whose countryCode is "DE".
            val jsonCountry = jsonCountries.get(countryCode).toString()
            val country = convertJsonToCountry(jsonCountry)
            country.countryCode = countryCode
            countries.add(country)
        }

        return countries
    }

    private fun convertJsonToCountry(jsonCountry: String): Country {
        // A new Gson instance is built for each country parsed.
        val gson = GsonBuilder().create()
        return gson.fromJson(jsonCountry, Country::class.java)
    }

    private fun addErrorMessage(dataResponse: DataResponse<DataCountry>, name: String?, message: String?) {
        // Error paths have no data yet; any data already set loses its countries.
        dataResponse.data?.countries = null
        dataResponse.errorMessage = ErrorMessage(name, message)
    }

    private fun getErrorMessage(errorBody: ResponseBody?): BaseErrorResponse {
        val gson = GsonBuilder().create()
        // A null error body throws here, and the caller's Throwable handler turns that into the
        // generic error.
        return gson.fromJson(errorBody!!.string(), BaseErrorResponse::class.java)
    }

}
