/*
 * Keeps only the documents in each country whose name is in the accepted list, drops countries
 * left with none, and writes the survivors back into the response.
 */
package com.sdk.getidlib.model.data.repository.document_type

import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document

fun DataResponse<DataCountry>.filterDocumentTypes(acceptableDocuments: List<String>?) {
    var filteredCountries: List<Country>? = this.data!!.countries
    // Null or empty accepted types or countries leave the list unchanged. data itself must be
    // non-null, which the caller checks.
    if (checkData(acceptableDocuments, this.data!!.countries)) {
        filteredCountries = mutableListOf()
        // Country objects are changed in place, so their documents lists change for anyone holding
        // them. Example: with accepted [A], a country with A and B keeps only A, and a country
        // with only B is dropped.
        for (currentCountry in this.data!!.countries!!) {
            val filteredDocuments = mutableListOf<Document>()
            filterAcceptableDocuments(
                filteredDocuments,
                acceptableDocuments!!,
                currentCountry
            )
            if (filteredDocuments.isNotEmpty()) {
                // Kept documents are ordered by name, not by the order of the accepted list.
                currentCountry.documents = filteredDocuments.sortedBy { it.name }.toMutableList()
                filteredCountries.add(currentCountry)
            }

        }
    }
    this.data!!.countries = filteredCountries
}

private fun checkData(acceptableDocument: List<String>?, countries: List<Country>?) =
    !acceptableDocument.isNullOrEmpty() && !countries.isNullOrEmpty()

private fun filterAcceptableDocuments(
    filteredDocuments: MutableList<Document>,
    acceptableDocumentTypes: List<String>,
    currentCountry: Country
) {
    currentCountry.documents?.forEach {
        // Every accepted entry that matches adds the document again, so a type listed twice in the
        // config appears twice.
        for (acceptableDocument in acceptableDocumentTypes) {
            if (it.name == acceptableDocument) {
                filteredDocuments.add(it)
            }
        }
    }
}
