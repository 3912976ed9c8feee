/*
 * Drives the guideline screen shown before the back of a document is photographed: it sets the
 * toolbar title, flow key and event name, and opens the back-photo capture screen when the user
 * agrees.
 */
package com.sdk.getidlib.presentation.features.guidelines

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository

class BackPhotoGuidelinePresenter(
    documentTypeRepository: DocumentTypeRepository
) : BaseGuidelinePresenter(documentTypeRepository) {

    override var titleScreen: Int = Screens.BackGuideline.title
    override var flowScreen: String? = Screens.BackGuideline.screenKey
    override var eventScreenName: String? = "guideline"

    override fun clickAgree() {
        this.navigateTo(Screens.BackPhotoDocument)
    }
}
