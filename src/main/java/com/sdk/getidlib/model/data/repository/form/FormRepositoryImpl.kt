/*
 * Keeps form fields in a shared AppFormState. Visible fields are mapped by form key, and hidden
 * fields are collected in their own list.
 */
package com.sdk.getidlib.model.data.repository.form

import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.data.cache.runtime.AppFormState

class FormRepositoryImpl(private val formState: AppFormState) : FormRepository {

    override fun onUpdateForm(formFields: Map<String, ArrayList<FormField>>) {
        // The map passed in must really be a HashMap, or this cast throws ClassCastException.
        formState.formFields = formFields as HashMap<String, ArrayList<FormField>>
    }

    override fun createOrUpdateFormField(formField: FormField) {
    }

    override fun getFormFields(): HashMap<String, ArrayList<FormField>> = formState.formFields

    override fun getFormFieldById(fieldId: String): FormField? {
        // Lookup always goes through the "Form" key, whatever other keys the map holds.
        return formState.getFormFieldById("Form", fieldId)
    }

    override fun addFormFields(formFields: Map<String, ArrayList<FormField>>) {
        formState.formFields.clear()

        formFields.forEach { (form, formFieldArray) ->
            val fieldArray = arrayListOf<FormField>()
            formFieldArray.forEach {
                // Hidden fields leave the per-form list and go to the shared hidden list.
                if (it.isHidden) {
                    formState.hiddenFormFields.add(it)
                } else {
                    fieldArray.add(it)
                }
                // The entry is written inside the inner loop, so a form with an empty field list
                // gets no entry.
                formState.formFields[form] = fieldArray
            }
        }
    }

    override fun getHiddenFields(): ArrayList<FormField> = formState.hiddenFormFields
}
