package com.sdk.getidlib.model.data.repository.consent

/**
 * Reads and updates two consent flags: whether the form shows consent, and the checkbox state.
 */
interface ConsentRepository {
    fun onUpdateShowingConsentOnForm(isShow: Boolean)
    fun isNeedToShowConsentOnForm(): Boolean
    fun onUpdateCheckBoxConsentState(isChecked: Boolean)
    fun getCheckBoxConsentState(): Boolean
}
