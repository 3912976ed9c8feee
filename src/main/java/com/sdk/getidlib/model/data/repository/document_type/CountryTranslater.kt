/*
 * Renames countries into the phone's language when that language is Russian, and into English
 * otherwise. It uses the platform's locale display names, keyed by each country's code.
 */
package com.sdk.getidlib.model.data.repository.document_type

import com.sdk.getidlib.model.entity.countries.Country
import java.util.Locale

internal class CountryTranslater(private val phoneLocale: Locale) {
    private var translatedLocale: Locale = phoneLocale

    init {
        if (phoneLocale.language != RUSSIAN_LANGUAGE_CODE) {
            translatedLocale = Locale.ENGLISH
        }
    }

    fun translate(countries: List<Country>?): ArrayList<Country> {
        val list = arrayListOf<Country>()
        countries?.forEach {
            // Countries with a null or blank name are dropped. The rest have their name replaced
            // in place, so the objects in the input list change too.
            if (it.name!= null && !it.name!!.isBlank()) {
                list.add(getTranslatedCountry(it))
            }
        }
        return list
    }

    /**
     * Gives the display name of the phone locale's region; Locale returns an empty string when the
     * locale has no region.
     */
    fun getTranslatedCountry(): String {
        return phoneLocale.getDisplayCountry(translatedLocale)
    }

    private fun getTranslatedCountry(country: Country): Country {
        // A country with a name but no code throws here.
        val countryCode = country.countryCode!!
        country.name = Locale("", countryCode).getDisplayCountry(translatedLocale)
        return country
    }


    companion object {
        private const val RUSSIAN_LANGUAGE_CODE = "ru"
    }
}
