/*
 * Drives the document photo screen. onStart prepares the view and derives docState from the
 * repository's current document. onCaptureClicked asks the view to shoot, and the view's result
 * comes back through onPictureTaken, where subclasses persist the bitmap via saveImage before the
 * preview shows. MRZ records and recognized fields are copied into the form fields held by
 * formRepository, so later form screens open prefilled.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap

import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.model.entity.documents.Field
import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.features.document_type.DocumentConverter
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

abstract class  BasePhotoDocumentPresenter(
    val repository: PhotoRepository,
    val documentTypeRepository: DocumentTypeRepository,
    val formRepository: FormRepository
) : BasePresenterImpl<PhotoDocumentContract.View>(), PhotoDocumentContract.Presenter {

    /**
     * Set only by checkDocumentPhotoState (run from onStart); reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var docState: DocumentState

    override var formTitleScreen: String? = null
    override lateinit var view: PhotoDocumentContract.View

    override fun onStart() {
        updateCurrentFlowScreen()
        initStateButtonAgree()
        initAgreeButtonTitle()
        view.changeToolbarMode(ActionBarMode.BACK)
        checkDocumentPhotoState()
        setDesignColorSchema()
    }

    /**
     * A null image skips saving and preview, but hideLoading still runs, closing the loading shown
     * in onCaptureClicked.
     */
    override fun onPictureTaken(image: Bitmap?, context: Context) {
        image?.let {
            saveImage(it, context)
            showPreview(it)
        }
        view.hideLoading()
    }

    override fun permissionDenied() {
        view.changeCameraPermissionLayoutVisibility(true)
    }

    override fun onClickToGoSettings() {
        view.openAppSettings()
        exit()
    }

    override fun onCaptureClicked() {
        view.apply {
            showLoading()
            takePicture()
            blink()
        }
    }

    /**
     * Overwrites the matching category in every field group with the record's values, replacing
     * any earlier entries, then stores the record so getMrzRecord returns it; a null record
     * changes nothing.
     */
    override fun saveMrzRecord(record: MrzRecord?) {
        record?.let {
            for (entry in formRepository.getFormFields()) {
                for (formField in entry.value) {
                    when (formField.category) {
                        CategoryType.FIRST_NAME -> formField.value = record.givenNames
                        CategoryType.LAST_NAME -> formField.value = record.surname
                        CategoryType.NATIONALITY -> formField.value = record.nationality
                        CategoryType.SEX -> formField.value = record.sex.toString()
                        CategoryType.DATE_OF_BIRTH -> formField.value = record.dateOfBirth.toString()
                        else -> {
                            formField.value = formField.value
                        }
                    }
                }
            }
            documentTypeRepository.saveMrzRecord(record)
        }
    }

    override fun getMrzRecord(): MrzRecord? {
        return documentTypeRepository.getMrzRecord()
    }

    override fun isMrzRequired(): Boolean {
        return documentTypeRepository.getMrzRequired()
    }

    fun checkDocumentPhotoState() {
        docState = DocumentConverter.getDocumentComposition(documentTypeRepository.getDocument())
    }

    /**
     * Category labels are matched as exact strings. Name, birth date, nationality and gender
     * prefill only when MRZ is required, while Country and Document type always update the
     * repository.
     */
    protected fun saveMrz(fields: List<Field>) {
        for (field in fields) {
            if (isMrzRequired()) {
                field.category?.let {
                    when (field.category) {
                        "Last name" -> setPrefillField(CategoryType.LAST_NAME, field.content)
                        "Date of birth" -> setPrefillField(CategoryType.DATE_OF_BIRTH, field.content)
                        "Nationality" -> setPrefillField(CategoryType.NATIONALITY, field.content)
                        "First name" -> setPrefillField(CategoryType.FIRST_NAME, field.content)
                        "Gender" -> setPrefillField(CategoryType.SEX, field.content)
                    }
                }
            }
            if (field.category == "Country") documentTypeRepository.onUpdateCountry(Country(
                null,
                field.content
            ))
            // A null content for Document type throws here.
            if (field.category == "Document type") documentTypeRepository.onUpdateDocument(Document("", null, false, field.content!!))
        }
    }

    /**
     * Every form field of the given category in all groups receives the content; a null content
     * throws once a matching field exists.
     */
    private fun setPrefillField(type: CategoryType, content: String?) {
        for (entry in formRepository.getFormFields()) {
            for (formField in entry.value) {
                if(formField.category == type)
                    formField.value = content!!
            }
        }
    }

    /**
     * Subclasses decide how and where the captured bitmap is stored.
     */
    abstract fun saveImage(image: Bitmap, context: Context)

    /**
     * Returns the view so callers can chain further view calls.
     */
    fun showPreview(image: Bitmap): PhotoDocumentContract.View {
        view.changePreviewVisibility(true)
        view.showPreviewPicture(image)
        return view
    }
}
