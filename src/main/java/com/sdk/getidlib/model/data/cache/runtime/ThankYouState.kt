/*
 * Holds the current ThankYouConfig; clean() swaps in a freshly constructed default.
 */
package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.model.app.thank_you.ThankYouConfig

class ThankYouState {
    var thankYouConfig = defaultThankYouConfig()

    private fun defaultThankYouConfig() = ThankYouConfig()

    fun clean() {
        thankYouConfig = defaultThankYouConfig()
    }
}
