/*
 * Turns raw country documents into display entries. getDocumentField replaces a recognised
 * document name with its localized title and returns null for a missing or unknown name.
 * getDocumentComposition maps the composition string to a DocumentState. The presenter uses the
 * first to build its document list and the second to choose the guideline screen.
 */
package com.sdk.getidlib.presentation.features.document_type

import android.content.Context
import androidx.annotation.StringRes
import com.sdk.getidlib.R
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.presentation.features.photo_document.DocumentState

internal object DocumentConverter {

    fun getDocumentField(context: Context, document: Document): Document? {
        val name = document.name ?: return null
        return when (name) {
            "voter-card" -> getField(context, R.string.voter_card, document)
            "visa" -> getField(context, R.string.visa, document)
            "driving-licence" -> getField(context, R.string.drivers_license, document)
            "passport" -> getField(context, R.string.passport, document)
            "residence-permit" -> getField(context, R.string.residence_permit, document)
            "id-card" -> getField(context, R.string.id_card, document)
            else -> null
        }
    }

    fun getDocumentComposition(document: Document): DocumentState {
        // A null or unknown composition falls back to SINGLE.
        return when (document.composition) {
            "single" -> DocumentState.SINGLE
            "front-back" -> DocumentState.FRONT_BACK
            "top-bottom" -> DocumentState.TOP_BOTTOM
            else -> DocumentState.SINGLE
        }
    }

    /**
     * Keeps composition and name; getDocumentField has already returned for a null name before
     * reaching this.
     */
    private fun getField(context: Context, @StringRes resId: Int, doc: Document) =
        Document(context.getString(resId), doc.composition, false,doc.name!!)
}
