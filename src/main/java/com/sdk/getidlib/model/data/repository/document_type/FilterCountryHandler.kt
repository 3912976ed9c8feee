/*
 * Narrows a country response to the country codes the config accepts, keeping the order of those
 * codes. An unknown code turns the response into an error instead of a partial list.
 */
package com.sdk.getidlib.model.data.repository.document_type

import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.base.ErrorMessage
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry

/**
 * If either list is null or empty, the countries stay as they are. Each accepted code appends
 * every country with that code, so [DE, FR] yields the DE entries and then the FR ones, and a code
 * listed twice adds its countries twice. The first code with no match clears data and returns
 * before the list is reassigned.
 */
fun DataResponse<DataCountry>.filterCountries(acceptableCountries: List<String>?) {
    val countries = this.data!!.countries
    var filteredCountries: List<Country>? = countries
    if (checkData(acceptableCountries, countries)) {
        filteredCountries = mutableListOf()
        for (country in acceptableCountries!!) {
            val foundCountries = findAcceptableCountry(countries!!, country)
            if (foundCountries.isNotEmpty()) {
                filteredCountries.addAll(foundCountries)
            } else {
                initErrorMessage(this, country)
                return
            }
        }
    }

    this.data!!.countries = filteredCountries
}

private fun checkData(acceptableCountries: List<String>?, countries: List<Country>?) =
    !acceptableCountries.isNullOrEmpty() && !countries.isNullOrEmpty()

private fun findAcceptableCountry(countries: List<Country>, country: String) =
    countries.filter { countryItem -> countryItem.countryCode == country }

private fun initErrorMessage(
    response: DataResponse<DataCountry>,
    country: String
) {
    // Null data is what callers check to skip the document filter and the cache save.
    response.data = null
    response.errorMessage =
        ErrorMessage(
            name = "", message = "$country - country code not found"
        )
}
