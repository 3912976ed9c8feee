/*
 * Presents one form, picked by title, from the form repository and keeps the accept button in step
 * with the fields and the consent checkbox. setFormTitle has to be called before onStart, since
 * onStart reads formTitle both for the toolbar and to load that form's fields. Edits from the view
 * are stored back under the same title, with sex values first mapped to localized labels, and
 * validity is then checked again. On agree, localized sex labels are turned back into English
 * "Male" or "Female" before the form is saved and control passes to the base class.
 */
package com.sdk.getidlib.presentation.features.form

import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.helpers.ValidationHelper
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.model.data.repository.consent.ConsentRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

import java.util.ArrayList
import java.util.Locale

internal class FormFieldsPresenter(
    private val formRepository: FormRepository,
    private val consentRepository: ConsentRepository,
    private val appPreferences: AppPreferences
) : BasePresenterImpl<FormFieldsContract.View>(), FormFieldsContract.Presenter {

    override lateinit var view: FormFieldsContract.View
    /**
     * True when any required field fails validation; recomputed from fields by
     * checkHasItemListEmptyValue and read by changeAcceptButtonState.
     */
    private var hasItemsEmptyValue: Boolean = false
    private lateinit var fields: ArrayList<FormField>
    private lateinit var formTitle: String

    override fun onStart() {
        super.onStart()

        view.apply {
            changeToolbarMode(ActionBarMode.BACK)
            changeTitleToolbar(formTitle)
        }

        setDesignColorSchema()
        showData()
    }

    init {
        flowScreen = Screens.Form.screenKey
        formTitleScreen = Screens.Form.formTitle
        eventScreenName = "form"
    }

    private fun showData() {
        // The !! throws if the repository holds no form under formTitle.
        fields = formRepository.getFormFields()[this.formTitle]!!
        view.showFields(fields)
        setupDropDowns()
        setupConsentCheckBox()
        checkHasItemListEmptyValue()
        changeAcceptButtonState()
    }

    override fun formFieldsUpdated(itemList: ArrayList<FormField>) {
        // Copies the map so that only this form's entry is replaced before the whole map is saved.
        val fields = formRepository.getFormFields().toMutableMap()
        fields[formTitle] = translateItems(itemList)
        formRepository.onUpdateForm(fields)
        checkHasItemListEmptyValue()
        changeAcceptButtonState()
    }

    override fun changeConsentState() {
        // Flips the stored consent state; the view gets the new value and the button state is
        // checked again.
        val state: Boolean = !consentRepository.getCheckBoxConsentState()

        consentRepository.onUpdateCheckBoxConsentState(state)

        view.changeConsentStateIcon(state)
        changeAcceptButtonState()
    }

    private fun setupDropDowns() : ArrayList<FormField> {
        // A drop-down list is only loaded when some field of that value type exists in the form.
        if (fields.any { it.valueType == FormValueType.SEX }) {
            view.preLoadSexListToDropDown(getSexList())
        }
        if (fields.any { it.valueType == FormValueType.COUNTRY }) {
            // The !! throws if a country field exists while the preferences hold no countries.
            view.preLoadCountriesToDropDown(ArrayList(appPreferences.countries!!.toList()))
        }
        return fields
    }

    private fun setupConsentCheckBox() {
        view.changeConsentCheckMarkVisibility(consentRepository.isNeedToShowConsentOnForm())
        if (consentRepository.isNeedToShowConsentOnForm()) {
            view.changeConsentStateIcon(consentRepository.getCheckBoxConsentState())
        }
    }

    /**
     * Rewrites values in place and returns the same list; only SEX fields change.
     */
    private fun translateItems(itemList: ArrayList<FormField>): ArrayList<FormField> {
        itemList.forEachIndexed { index, item ->
            itemList[index].value = when (item.valueType) {
                FormValueType.SEX -> {
                    // The value is matched case-insensitively against the localized labels and the
                    // English words, so "MALE" becomes the localized male label. Any other value
                    // becomes empty.
                    val oldVal = item.value.lowercase(Locale.getDefault())

                    when {
                        oldVal == getStringRes(R.string.male).lowercase(Locale.getDefault()) -> {
                            getStringRes(R.string.male)
                        }
                        oldVal == getStringRes(R.string.female).lowercase(Locale.getDefault()) -> {
                            getStringRes(R.string.female)
                        }
                        oldVal == "male" -> {
                            getStringRes(R.string.male)
                        }
                        oldVal == "female" -> {
                            getStringRes(R.string.female)
                        }
                        else -> String.empty
                    }
                }
                else -> {
                    item.value
                }
            }
        }

        return itemList
    }

    /**
     * Stops at the first failing field. A non-optional field fails when it is a non-file field
     * with a blank value, a first or last name rejected by isValidName, an email rejected by
     * isValidEmail, or a file field with no file. Optional fields never fail; e.g. a required
     * email field holding "abc" sets the flag only if isValidEmail rejects it.
     */
    private fun checkHasItemListEmptyValue() {
        // The flag is reset before each scan so that a field fixed since the last check no longer
        // keeps the button disabled.
        hasItemsEmptyValue = false
        fields.forEach {
            if (((it.valueType != FormValueType.FILE && it.value.isBlank()) ||
                        (it.category == CategoryType.FIRST_NAME || it.category == CategoryType.LAST_NAME)
                        && !ValidationHelper.isValidName(it.value)
                        || it.category == CategoryType.EMAIL && !ValidationHelper.isValidEmail(it.value))
                && !it.isOptional ||
                it.valueType == FormValueType.FILE && it.file == null
                && !it.isOptional
            ) {
                hasItemsEmptyValue = true
                return
            }
        }
    }

    override fun onClickAgree() {
        val fields = formRepository.getFormFields().toMutableMap()
        this.fields.forEach {
            if (it.valueType == FormValueType.SEX) {
                // Values matching neither localized label are left as they are, such as the empty
                // value translateItems gives to unknown input.
                when (it.value.lowercase(Locale.getDefault())) {
                    getStringRes(R.string.male).lowercase(Locale.getDefault()) -> {
                        it.value = "Male"
                    }
                    getStringRes(R.string.female).lowercase(Locale.getDefault()) -> {
                        it.value = "Female"
                    }
                }
            }
        }
        // Saves this.fields, so the repository keeps the English sex values rather than the
        // localized labels.
        fields[formTitle] = this.fields
        formRepository.onUpdateForm(fields)
        super.onClickAgree()
    }

    private fun changeAcceptButtonState() {
        // Disabled while any required field fails. Otherwise it follows the checkbox when consent
        // is shown on the form, and it is enabled when consent is not shown.
        val acceptButtonEnabled = if (hasItemsEmptyValue) false else {
            if (consentRepository.isNeedToShowConsentOnForm()) {
                consentRepository.getCheckBoxConsentState()
            } else {
                true
            }
        }

        view.changeAcceptButtonState(acceptButtonEnabled)

    }

    private fun getCountryList(): ArrayList<String> {
        return arrayListOf(
            "Belarus",
            "Czechia",
            "Estonia",
            "Poland",
            "Russia",
            "Slovakia",
            "Slovenia",
            "Thailand",
            "Turkey",
            "Ukraine",
            "United Kingdom"
        )
    }

    private fun getSexList(): ArrayList<String> {
        return arrayListOf(
            getStringRes(R.string.male),
            getStringRes(R.string.female)
        )
    }

    /**
     * Only stores the title; the matching form is loaded on the next onStart.
     */
    override fun setFormTitle(title: String) {
        this.formTitle = title
    }
}
