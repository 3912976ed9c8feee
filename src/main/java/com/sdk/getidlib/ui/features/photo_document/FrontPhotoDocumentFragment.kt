package com.sdk.getidlib.ui.features.photo_document

import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.photo_document.PhotoDocumentContract

/**
 * Camera screen for the front side, or the only side, of the document.
 */
class FrontPhotoDocumentFragment : PhotoDocumentFragment() {

    /**
     * Only the presenter differs from PhotoDocumentFragment. GetIDFactory.di must be set when it
     * is first read.
     */
    override val presenter: PhotoDocumentContract.Presenter by lazy {
        GetIDFactory.di!!.presentation.frontPhotoDocument()
    }
}
