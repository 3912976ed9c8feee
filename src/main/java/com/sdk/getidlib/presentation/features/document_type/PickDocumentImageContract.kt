/*
 * Declares the presenter and view pair for the screen where the user picks camera or library as
 * the document image source.
 */
package com.sdk.getidlib.presentation.features.document_type

import com.sdk.getidlib.presentation.global.BaseContract

interface PickDocumentImageContract {

    interface Presenter : BaseContract.Presenter<View> {
        fun showDocumentImageCamera()
        fun showDocumentImageLibrary()
    }

    interface View : BaseContract.View
}
