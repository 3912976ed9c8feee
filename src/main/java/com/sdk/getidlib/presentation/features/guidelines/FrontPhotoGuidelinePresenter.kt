/*
 * Drives the guideline screen shown before the front of a document is photographed. It takes its
 * title from the country document configuration and opens front-photo capture when the user
 * agrees.
 */
package com.sdk.getidlib.presentation.features.guidelines

import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository

class FrontPhotoGuidelinePresenter(
    documentTypeRepository: DocumentTypeRepository,
) : BaseGuidelinePresenter(documentTypeRepository) {

    /**
     * Chosen once at construction, so a null configuration throws here.
     */
    override var titleScreen: Int = documentTypeRepository.getConfigCountryDocument()!!.run {
        if (interactiveDocumentStep) R.string.screen_title_document_photo
        else Screens.FrontGuideline.title
    }

    override var flowScreen: String? = Screens.FrontGuideline.screenKey
    override var eventScreenName: String? = "guideline"

    override fun clickAgree() {
        this.navigateTo(Screens.FrontPhotoDocument)
    }
}
