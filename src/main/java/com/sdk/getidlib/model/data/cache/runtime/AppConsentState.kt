/*
 * Holds two in-memory consent flags. Both start false, and clean() sets both back to false.
 */
package com.sdk.getidlib.model.data.cache.runtime

class AppConsentState {


    var isNeedToShowConsentOnForm: Boolean = defaultConsentState()

    var isCheckBoxConsentEnabled: Boolean = defaultConsentState()


    fun clean() {
        isNeedToShowConsentOnForm = defaultConsentState()
        isCheckBoxConsentEnabled = defaultConsentState()
    }

    private fun defaultConsentState(): Boolean = false
}
