/*
 * Contract for storing form fields grouped by form key, with lookup by id, bulk replacement and a
 * separate list of hidden fields.
 */
package com.sdk.getidlib.model.data.repository.form

import com.sdk.getidlib.model.app.form.FormField

interface FormRepository {
    fun onUpdateForm(formFields: Map<String, ArrayList<FormField>>)
    fun createOrUpdateFormField(formField: FormField)
    fun getFormFields(): MutableMap<String, ArrayList<FormField>>
    fun getFormFieldById(fieldId: String): FormField?
    fun addFormFields(formFields: Map<String, ArrayList<FormField>>)
    fun getHiddenFields(): ArrayList<FormField>
}
