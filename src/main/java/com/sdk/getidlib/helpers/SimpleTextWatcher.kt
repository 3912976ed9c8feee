/*
 * Adapts optional lambdas to Android's TextWatcher, so a caller supplies only the callbacks it
 * needs. Each override forwards its arguments unchanged and does nothing when its lambda is null.
 */
package com.sdk.getidlib.helpers

import android.text.Editable
import android.text.TextWatcher

class SimpleTextWatcher(
    private val beforeTextChanged: ((s: CharSequence, start: Int, count: Int, after: Int) -> Unit)? = null,
    private val onTextChanged: ((s: CharSequence, start: Int, before: Int, count: Int) -> Unit)? = null,
    private val afterChanged: ((s: Editable) -> Unit)? = null
) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        beforeTextChanged?.invoke(charSequence, start, count, after)
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        onTextChanged?.invoke(charSequence, start, before, count)
    }

    /**
     * This is the only hook multiValidateWithErrorTextView uses, so its validation runs after each
     * edit is applied.
     */
    override fun afterTextChanged(editable: Editable) {
        afterChanged?.invoke(editable)
    }

}
