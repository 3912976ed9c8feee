/*
 * Gives each screen of the flow a lowercase string key; as compile-time constants they are inlined
 * at every use, so changing a value changes every caller's output.
 */
package com.sdk.getidlib.model.app.event

internal object EventScreenType {
    const val CONSENT = "consent"
    const val FORM = "form"
    const val DOCUMENT_TYPE = "document-type"
    const val PICK_DOCUMENT_IMAGE = "pick-document-image"
    const val FRONT = "front"
    const val BACK = "back"
    const val SINGLE = "single"
    const val SELFIE = "selfie"
    const val GUIDELINE = "guideline"
    const val VIDEO_RECORDING = "video_recording"
    const val LIVENESS = "liveness"
    const val LOADING = "loading"
    /**
     * Unlike its neighbours this name is mixed case, so references must spell it Nfc.
     */
    const val Nfc = "nfc"
    const val THANK_YOU = "thank-you"
}
