package com.sdk.getidlib.helpers

import android.util.Patterns

/**
 * Rules for the name and email fields of the form.
 */
object ValidationHelper {

    /** Letters of any alphabet, with single spaces, hyphens or apostrophes between them. */
    fun isValidName(name: String): Boolean =
        Regex("\\p{L}+([ '\\-]\\p{L}+)*").matches(name.trim())

    /**
     * The input is trimmed first, so surrounding spaces don't fail the platform email pattern.
     */
    fun isValidEmail(email: String): Boolean =
        Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
}
