/*
 * Stores the main token, a liveness token, a token expiry time and a country set in a private
 * SharedPreferences file. Each value is read once, when the object is built, into a backing field
 * that the getter then returns. Every setter updates that field first and then writes to the file
 * with a blocking commit().
 */
package com.sdk.getidlib.model.data.cache.local

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.sdk.getidlib.app.common.objects.Const

class AppPreferences(context: Context) {

    companion object {
        private const val PREFERENCES_NAME = "preferences_name"
        private const val TOKEN_VALIDATION_TIME = "token_validation_time"
        private const val COUNTRIES = "countries"
    }

    private val preferences: SharedPreferences =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Later reads return this cached field and never go back to the file.
     */
    var jwt: String? = preferences.getString("jwt", null)
        @SuppressLint("ApplySharedPref")
        set(value) {
            field = value
            preferences.edit().putString("jwt", value).commit()
        }


    var livenessJwt: String? = preferences.getString("liveness_jwt", "jwt")
        @SuppressLint("ApplySharedPref")
        set(value) {
            field = value
            preferences.edit().putString("liveness_jwt", value).commit()
        }

    var tokenDeadTime: Long = preferences.getLong(TOKEN_VALIDATION_TIME, Const.NOT_VALID_VALUE)
        @SuppressLint("ApplySharedPref")
        set(value) {
            field = value
            preferences.edit().putLong(TOKEN_VALIDATION_TIME, value).commit()
        }

    var countries: MutableSet<String>? = preferences.getStringSet(COUNTRIES, emptySet())
        @SuppressLint("ApplySharedPref")
        set(value) {
            // The in-memory copy keeps its elements in sorted order, but the file gets the set
            // exactly as passed. For example, setting {"b","a"} makes the field iterate as a, b.
            field = value?.sorted()?.toMutableSet()
            preferences.edit().putStringSet(COUNTRIES, value).commit()
        }


    /**
     * Resets only the main token and its expiry time. livenessJwt and countries keep their current
     * values.
     */
    fun clear() {
        jwt = null
        tokenDeadTime = Const.NOT_VALID_VALUE
    }
}
