/*
 * Drives the selfie guideline screen with a fixed title, flow key and event name. Unlike the
 * document guidelines, agreeing targets no fixed screen and instead calls
 * navigateToNextFlowScreen.
 */
package com.sdk.getidlib.presentation.features.guidelines

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository

class SelfieGuidelinePresenter(
    documentTypeRepository: DocumentTypeRepository
) : BaseGuidelinePresenter(documentTypeRepository) {

    override var titleScreen: Int = Screens.SelfieGuideline.title
    override var flowScreen: String? = Screens.SelfieGuideline.screenKey
    override var eventScreenName: String? = "guideline"

    override fun clickAgree() {
        this.navigateToNextFlowScreen()
    }
}
