/*
 * Declares the contract between the form screen and its presenter. The view reports edited fields
 * and consent taps, and the presenter pushes back fields, drop-down choices, the consent icon and
 * the accept button state.
 */
package com.sdk.getidlib.presentation.features.form

import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.presentation.global.BaseContract

import java.util.ArrayList

interface FormFieldsContract {

    interface Presenter : BaseContract.Presenter<View> {
        fun formFieldsUpdated(itemList: ArrayList<FormField>)
        fun changeConsentState()
        fun setFormTitle(title: String)
    }

    interface View : BaseContract.View {
        fun showFields(fields: ArrayList<FormField>)
        fun preLoadSexListToDropDown(sexList: ArrayList<String>)
        fun preLoadCountriesToDropDown(countryList: ArrayList<String>)
        fun changeConsentCheckMarkVisibility(isNeedToShowConsentOnForm: Boolean)
        fun changeConsentStateIcon(isChecked: Boolean)
        fun changeAcceptButtonState(isChecked: Boolean)
    }

}
