/*
 * Sides a document capture must cover, picked from the document's composition.
 */
package com.sdk.getidlib.presentation.features.photo_document

enum class DocumentState {
    SINGLE,
    FRONT_BACK,
    TOP_BOTTOM
}
