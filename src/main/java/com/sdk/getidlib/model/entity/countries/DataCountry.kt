/*
 * Wraps a nullable list of Country objects; null means no list was set.
 */
package com.sdk.getidlib.model.entity.countries

class DataCountry {
    var countries: List<Country>? = null
}
