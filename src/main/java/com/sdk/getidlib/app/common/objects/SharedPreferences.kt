/*
 * Names the preferences file and its keys: token response fields, user profile fields, a path, and
 * a name with an update time. It holds only key strings; nothing here reads or writes preferences.
 */
package com.sdk.getidlib.app.common.objects

object SharedPreferences {
    const val PREF_NAME = "com.sdk.getidlib.app.common.objects.sharedpref"

    const val AUTHENTICATE = "authenticate"
    const val ACCESS_TOKEN = "access_token"
    const val EXPIRES_IN = "expires_in"
    const val TOKEN_TYPE = "token_type"
    const val SCOPE = "scope"
    const val REFRESH_TOKEN = "refresh_token"
    const val REFRESH_TIME = "refresh_time"
    const val ERROR = "error"
    const val ERROR_DESCRIPTION = "error_description"

    /**
     * The only value ending in an underscore, shaped to be joined with another string.
     */
    const val PREF_USER = "user_"
    const val IMAGE = "image"
    const val LANGUAGE = "language"
    const val ID = "id"
    const val USERNAME = "username"
    const val EMAIL = "email"
    const val POINTS = "points"
    const val FULL_NAME = "full_name"

    const val PATH = "path"

    const val NAME = "name"
    const val UPDATE_TIME = "update_time"
}
