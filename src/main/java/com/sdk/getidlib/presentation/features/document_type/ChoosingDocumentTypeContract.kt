/*
 * Declares the document type screen pair. The presenter takes the phone locale and the user's
 * country and document choices as plain strings. The view shows the country drop-down, the
 * document list with its current selection, a description, the accept button state and a dialog
 * for choosing the image source.
 */
package com.sdk.getidlib.presentation.features.document_type

import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.presentation.global.BaseContract
import java.util.Locale

interface ChoosingDocumentTypeContract {

    interface View : BaseContract.View {

        fun showDropDownView(currentCountry: FormField)

        fun setCountriesDropDown(countryList: ArrayList<String>)

        fun showDocumentList(documentList: ArrayList<Document>, selectedDocument: Document)

        fun screenDescriptionContent(descriptionResId: Int?)

        fun changeAcceptButtonState(isActive: Boolean)

        fun showPickImageDialog()
    }

    interface Presenter : BaseContract.Presenter<View> {

        fun setPhoneLocale(locale: Locale)

        fun selectedCountry(country: String)

        fun selectedDocument(document: String)

        fun showDocumentImageCamera()

        fun showDocumentImageLibrary()

    }

}
