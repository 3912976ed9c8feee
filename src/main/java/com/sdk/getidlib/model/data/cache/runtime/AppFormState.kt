/*
 * Keeps form fields in memory, grouped by form id. The map starts with a single "Form" entry
 * holding five default fields, whose first arguments come from localized string resources. Lookups
 * and updates both need the form id to already be in the map. clean() rebuilds that default map
 * but leaves hiddenFormFields untouched.
 */
package com.sdk.getidlib.model.data.cache.runtime

import android.content.Context

import com.sdk.getidlib.R
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType

import java.util.ArrayList
import java.util.HashMap

class AppFormState(private val context: Context) {

    /**
     * Form fields keyed by form id
     */
    var formFields = preConfigMapsFields()
    var hiddenFormFields = ArrayList<FormField>()


    /**
     * Throws NullPointerException through !! if formId is missing from the map. Otherwise it
     * returns the first field with a matching id, or null.
     */
    fun getFormFieldById(formId: String, fieldId: String): FormField? {
        val fields = formFields[formId]!!
        for (formField in fields) {
            if (formField.id == fieldId) {
                return formField
            }
        }
        return null
    }

    fun createOrUpdateFormField(formId: String, formField: FormField) {
        val fields = formFields[formId]!!
        // If several fields share the id, the last match is replaced, because the loop keeps
        // overwriting this index.
        var indexUpdatableField = -1
        var index = 0
        fields.forEach {
            if (it.id == formField.id) {
                indexUpdatableField = index
            }
            index++
        }
        // Unknown ids are appended. For example, a new id added to the default five-field form
        // ends up at index 5.
        if (indexUpdatableField == -1) {
            fields.add(formField)
        } else {
            fields.set(indexUpdatableField, formField)
        }
    }

    fun clean() {
        formFields = preConfigMapsFields()
    }

    /**
     * Only "Form" exists after construction or clean(). Any other form id fails the !! checks
     * unless it is first added to formFields directly.
     */
    private fun preConfigMapsFields(): HashMap<String, ArrayList<FormField>> {
        return hashMapOf("Form" to preConfigFields())
    }

    /**
     * Builds new field objects on every call, so clean() discards any changes made to the earlier
     * defaults. Each field gets a localized string and a fixed English text. The sex field is the
     * only one with no category argument.
     */
    private fun preConfigFields(): ArrayList<FormField> {
        val firstName: String = context.getString(R.string.first_name)
        val lastName: String = context.getString(R.string.last_name)
        val email: String = context.getString(R.string.email)
        val dateOfBirth: String = context.getString(R.string.date_of_birth)
        val sex: String = context.getString(R.string.sex)

        return arrayListOf(
                FormField(firstName, "First name", FormValueType.TEXT, CategoryType.FIRST_NAME),
                FormField(lastName, "Last name", FormValueType.TEXT, CategoryType.LAST_NAME),
                FormField(email, "Email", FormValueType.TEXT, CategoryType.EMAIL),
                FormField(dateOfBirth, "Date of birth", FormValueType.DATE, CategoryType.DATE_OF_BIRTH),
                FormField(sex, "Sex", FormValueType.SEX)
        )
    }

}
