/*
 * Drives the passport guideline screen, taking its title from the country document configuration.
 * Agreeing opens the same front-photo capture screen that the front guideline uses.
 */
package com.sdk.getidlib.presentation.features.guidelines

import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository

class PassportGuidelinePresenter(
    documentTypeRepository: DocumentTypeRepository
) : BaseGuidelinePresenter(documentTypeRepository) {

    /**
     * Chosen once at construction: interactive steps get the generic document-photo title, and a
     * null configuration throws.
     */
    override var titleScreen: Int = documentTypeRepository.getConfigCountryDocument()!!.run {
        if (interactiveDocumentStep) R.string.screen_title_document_photo
        else Screens.PassportGuideline.title
    }
    override var flowScreen: String? = Screens.PassportGuideline.screenKey
    override var eventScreenName: String? = "guideline"

    override fun clickAgree() {
        this.navigateTo(Screens.FrontPhotoDocument)
    }
}
