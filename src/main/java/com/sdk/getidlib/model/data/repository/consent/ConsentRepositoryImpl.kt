package com.sdk.getidlib.model.data.repository.consent

import com.sdk.getidlib.model.data.cache.runtime.AppConsentState

/**
 * Backs both consent flags with fields of a shared AppConsentState, so every holder of that state
 * sees the same values. Hiding consent on the form also unchecks the checkbox, while showing it
 * leaves the checkbox as it was.
 */
class ConsentRepositoryImpl(private val consentState: AppConsentState) : ConsentRepository {

    override fun onUpdateShowingConsentOnForm(isShow: Boolean) {
        consentState.isNeedToShowConsentOnForm = isShow
        if (!isShow) {
            onUpdateCheckBoxConsentState(isShow)
        }
    }

    override fun isNeedToShowConsentOnForm(): Boolean {
        return consentState.isNeedToShowConsentOnForm
    }

    override fun onUpdateCheckBoxConsentState(isChecked: Boolean) {
        consentState.isCheckBoxConsentEnabled = isChecked
    }

    override fun getCheckBoxConsentState(): Boolean {
        return consentState.isCheckBoxConsentEnabled
    }
}
