/*
 * Forwards every click on the view it is attached to as a retake request to the photo-document
 * presenter, ignoring which view was clicked.
 */
package com.sdk.getidlib.ui.features.photo_document

import android.view.View
import com.sdk.getidlib.presentation.features.photo_document.PhotoDocumentContract

internal class RetakeClickListener(private val presenter: PhotoDocumentContract.Presenter) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        presenter.onRetakeClicked()
    }
}
