// In the recognizer's package, whose result type has no public constructor.
package com.google.android.gms.vision.text

import android.util.SparseArray

/** A block of text as the text recognizer hands it over, for tests; the device's recognizer is absent. */
class RecognizedBlock(private val text: String) : TextBlock(SparseArray()) {
    /**
     * The given text is returned because the element list passed up is empty.
     */
    override fun getValue(): String = text
}
