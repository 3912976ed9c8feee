/*
 * Shows document photos picked from the gallery for review and gates the accept button on them.
 * onStart sets the single or front/back composition from the selected document and from whether a
 * back image is stored, then shows the previews. saveImage scales each picked image, stores it per
 * side, and may send the document when the country config asks for an interactive step. The
 * response's side conclusion can move the picked image to the other side. Its extracted fields
 * prefill form fields and update the stored country and document.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.app.utils.FileEncodeUtils
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.model.entity.documents.DocumentSidesConclusionEnum
import com.sdk.getidlib.model.entity.documents.Field
import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.features.document_type.DocumentConverter
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.presentation.global.handleRequest
import com.sdk.getidlib.ui.common.ActionBarMode

class LibraryDocumentPresenter(
    private val repository: PhotoRepository,
    private val documentTypeRepository: DocumentTypeRepository,
    private val formRepository: FormRepository,
) : BasePresenterImpl<LibraryPhotoDocumentContract.View>(), LibraryPhotoDocumentContract.Presenter {

    override lateinit var view: LibraryPhotoDocumentContract.View
    override var flowScreen: String? = null
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = null
    /**
     * Set before sending and cleared in the response callback; while it is set, saveImage still
     * stores the image and shows loading but starts no second request.
     */
    private var requestSended = false

    init {
        flowScreen = Screens.LibraryPhotoDocument.screenKey
    }

    /**
     * Decoded once when the presenter is built; a side with no readable stored image stays null,
     * which keeps the accept button disabled.
     */
    private var imageFrontSide: Bitmap? = BitmapFactory.decodeFile(repository.getFrontDocumentMedia()?.path)
    private var imageBackSide: Bitmap? = BitmapFactory.decodeFile(repository.getBackDocumentMedia()?.path)
    /**
     * First assigned by checkDocumentPhotoState in onStart; reading it earlier, via
     * changeAcceptButtonState or saveImage, throws because it is lateinit.
     */
    private lateinit var docState: DocumentState

    override fun onStart() {
        updateCurrentFlowScreen()
        initStateButtonAgree()
        initAgreeButtonTitle()
        view.changeToolbarMode(ActionBarMode.BACK)

        // Has to run before the docState checks below, since it gives the lateinit docState its
        // first value.
        checkDocumentPhotoState()
        changeToolbarTitle()
        // A stored back side means the document is handled as two-sided
        if (repository.getBackDocumentMedia() != null) {
            // Overrides the converter's composition, so a single-sided document with a leftover
            // back image is still shown as front/back.
            docState = DocumentState.FRONT_BACK
            view.setDocState(DocumentState.FRONT_BACK)
            BitmapFactory.decodeFile(repository.getBackDocumentMedia()?.path)?.let {
                view.showBackPreview(it)
            }
        }
        // The front preview flag is true only in single mode; front/back mode passes false.
        if (docState == DocumentState.SINGLE) {
            BitmapFactory.decodeFile(repository.getFrontDocumentMedia()?.path)?.let {
                view.showFrontPreview(it, true)
            }
        } else {
            BitmapFactory.decodeFile(repository.getFrontDocumentMedia()?.path)?.let {
                view.showFrontPreview(it, false)
            }
        }
        // Tells the repository the document came from the gallery.
        documentTypeRepository.setFromGallery(true)
        setDesignColorSchema()
        sendEventOpenedScreen()
    }

    override fun permissionDenied() {
        view.changeCameraPermissionLayoutVisibility(true)
    }

    /**
     * Exits this screen right after opening the app settings.
     */
    override fun onClickToGoSettings() {
        view.openAppSettings()
        exit()
    }

    override fun saveMrzRecord(record: MrzRecord?) {
        // A null record does nothing, not even the repository save.
        record?.let {
            /**
             * Overwrites every field in every form group whose category is one of the five MRZ
             * categories; any other field is assigned its own value, so it stays unchanged.
             */
            for ((stringKey, listField) in formRepository.getFormFields()) {
                for (field in listField) {
                    when (field.category) {
                        CategoryType.FIRST_NAME -> {
                            field.value = record.givenNames
                        }
                        CategoryType.LAST_NAME -> {
                            field.value = record.surname
                        }
                        CategoryType.NATIONALITY -> {
                            field.value = record.nationality
                        }
                        CategoryType.SEX -> {
                            field.value = record.sex.toString()
                        }
                        CategoryType.DATE_OF_BIRTH -> {
                            field.value = record.dateOfBirth.toDateString()
                        }
                        else -> {
                            field.value = field.value
                        }
                    }
                }
            }

            documentTypeRepository.saveMrzRecord(it)
        }
    }

    override fun changeAcceptButtonState() {
        // For example, FRONT_BACK with a front bitmap but a null back bitmap gives false; SINGLE
        // needs only the front.
        val isNextEnabled = if (docState == DocumentState.SINGLE) {
            imageFrontSide != null
        } else {
            docState == DocumentState.FRONT_BACK && imageFrontSide != null && imageBackSide != null
        }
        view.changeAcceptButtonState(isNextEnabled)
    }

    override fun getMrzRecord(): MrzRecord? {
        return documentTypeRepository.getMrzRecord()
    }

    override fun isMrzRequired(): Boolean {
        return documentTypeRepository.getMrzRequired()
    }

    /**
     * Clears only the in-memory bitmaps; the stored media files are left as they are.
     */
    private fun clearImageSideState() {
        imageFrontSide = null
        imageBackSide = null
    }

    private fun checkDocumentPhotoState() {
        docState = DocumentConverter.getDocumentComposition(
            (documentTypeRepository.getDocument())
        )
        view.setDocState(docState)
    }

    private fun changeToolbarTitle() {
        view.changeTitleToolbar(
            getStringRes(R.string.screen_title_document_photo)
        )
    }

    private fun sendEventOpenedScreen() {
        // Uses docState as set in onStart, so the event name is "single" or "front".
        eventScreenName =
            if (docState == DocumentState.SINGLE) {
                "single"
            } else {
                "front"
            }
        eventsRepository.sendStatusOpenedScreen(eventScreenName!!) { showDialogEaAlreadyExists() }
    }

    override fun saveImage(image: Bitmap, context: Context, imageType: Int) {
        // Types 1 and 3 both replace the front file and 2 the back, each under a fixed name in
        // filesDir; any other value stores nothing but still reaches the config check below.
        when (imageType) {
            1 -> {
                imageFrontSide = FileEncodeUtils().scaleDocumentImage(image)
                imageFrontSide?.let {
                    repository.onUpdateFrontDocumentMedia(FileEncodeUtils().getImageFile(context.filesDir.getAbsolutePath() + "/document_image_front", it))
                }
            }
            2 -> {
                imageBackSide = FileEncodeUtils().scaleDocumentImage(image)
                imageBackSide?.let {
                    repository.onUpdateBackDocumentMedia(FileEncodeUtils().getImageFile(context.filesDir.getAbsolutePath() + "/document_image_back", it))
                }
            }
            3 -> {
                imageFrontSide = FileEncodeUtils().scaleDocumentImage(image)
                imageFrontSide?.let {
                    repository.onUpdateFrontDocumentMedia(FileEncodeUtils().getImageFile(context.filesDir.getAbsolutePath() + "/document_image_front", it))
                }
            }
        }
        val configCountryDocument = documentTypeRepository.getConfigCountryDocument()
        // The !! throws if the repository holds no country document config.
        if (configCountryDocument!!.interactiveDocumentStep) {
            view.showLoading()
            if (!requestSended) {
                requestSended = true
                handleRequest(isProgressScreen = true,
                    request = { documentTypeRepository.sendDocument() },
                    returnFun = { documentData ->
                        requestSended = false
                        if (documentData?.responseCode in 200..299) {
                            val side = documentData?.documentSidesConclusion
                            // These two conclusions only recompute the button; a missing-side
                            // conclusion instead reassigns the picked image to the side that was
                            // present.
                            if (side == DocumentSidesConclusionEnum.ALL_SIDES_PROVIDED.value || side == DocumentSidesConclusionEnum.DIFFERENT_DOCUMENTS.value) {
                                changeAcceptButtonState()
                            } else if (side == DocumentSidesConclusionEnum.FRONT_SIDE_MISSING.value) {
                                // The front is missing, so the image just picked is taken as the
                                // back side.
                                photoSideMissing(true, image)
                            } else if (side == DocumentSidesConclusionEnum.BACK_SIDE_MISSING.value) {
                                photoSideMissing(false, image)
                            } else if (side == DocumentSidesConclusionEnum.UNKNOWN_SIDES.value) {
                                // An unknown-sides conclusion shows the error dialog and leaves
                                // the button state as it was.
                                view.showErrorDialog()
                            }
                            // Runs for every successful response, whichever conclusion branch
                            // matched or if none did.
                            documentData?.extractedData?.let { saveMrz(it) }
                        } else {
                            view.showError("Ooops: Something else went wrong")
                        }
                        view.hideLoading()
                    })
            }
        } else changeAcceptButtonState()
    }

    /**
     * Personal fields are prefilled only when MRZ is required, while the country and document type
     * are always updated; categories must match these exact strings.
     */
    private fun saveMrz(fieldList: List<Field>) {
        for (field in fieldList) {
            if (isMrzRequired()) {
                field.category?.let {
                    when (it) {
                        "First name" -> {
                            setPrefillField(CategoryType.FIRST_NAME, field.content)
                        }
                        "Last name" -> {
                            setPrefillField(CategoryType.LAST_NAME, field.content)
                        }
                        "Date of birth" -> {
                            setPrefillField(CategoryType.DATE_OF_BIRTH, field.content)
                        }
                        "Nationality" -> {
                            setPrefillField(CategoryType.NATIONALITY, field.content)
                        }
                        "Gender" -> {
                            setPrefillField(CategoryType.SEX, field.content)
                        }
                    }
                }
            }
            if (field.category == "Country") {
                documentTypeRepository.onUpdateCountry(
                    Country(
                        countryCode = field.content
                    )
                )
            }
            // The !! throws if a document type field has null content.
            if (field.category == "Document type") {
                documentTypeRepository.onUpdateDocument(
                    Document(
                        name = field.content!!
                    )
                )
            }
        }
    }

    /**
     * Writes the content to every field of this category in all form groups; null content throws
     * at the !!.
     */
    private fun setPrefillField(category: CategoryType, content: String?) {
        for ((stringKey, listField) in formRepository.getFormFields()) {
            for (field in listField) {
                if (field.category == category) {
                    field.value = content!!
                }
            }
        }
    }

    /**
     * Clearing both sides first leaves the other side null, so the accept button stays disabled
     * until it is picked. The stored side takes the unscaled bitmap passed to saveImage, not the
     * scaled copy.
     */
    private fun photoSideMissing(isMissingFront: Boolean, imageBitmap: Bitmap) {
        clearImageSideState()
        docState = DocumentState.FRONT_BACK
        view.setDocState(docState)
        if (isMissingFront) {
            imageBackSide = imageBitmap
            view.clearPreview(true)
            view.showBackPreview(imageBackSide!!)
        } else {
            imageFrontSide = imageBitmap
            view.clearPreview(false)
            view.showFrontPreview(imageFrontSide!!, false)
        }
        changeAcceptButtonState()
    }
}
