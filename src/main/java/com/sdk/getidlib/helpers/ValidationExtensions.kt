/*
 * Checks EditText content against InputValidator predicates and reports the first failing message,
 * either through a given error view or through an enclosing TextInputLayout. isValid turns one
 * predicate into a pass flag and an optional message. multiValidateWithErrorTextView builds a
 * validation closure and either runs it once or registers it through SimpleTextWatcher.
 */
package com.sdk.getidlib.helpers

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout

val String.Companion.empty: String
    get() = ""

val String.Companion.space: String
    get() = " "

/**
 * Returns (false, errorMessage) when the predicate rejects the string, otherwise (true, null).
 */
fun String.isValid(
    validator: (String) -> Boolean,
    errorMessage: String = "Invalid input"
): Pair<Boolean, String?> {
    return if (!validator(this))
        false to errorMessage
    else true to null
}

// Stops at the first failing validator and shows its message; clears the error otherwise
fun EditText.multiValidateWithErrorTextView(
    validators: Array<InputValidator>,
    errorView: View? = null,
    justTriggerValidation: Boolean = false,
): Boolean? {
    // An empty array returns null and attaches no watcher.
    if (validators.isEmpty()) return null
    val validate = {
        var isValid = true
        run loop@{
            validators.forEach {
                if (!this.text.toString().isValid(it.validator).first) {
                    isValid = false
                    errorView?.run {
                        when (errorView) {
                            is TextView -> {
                                errorView.visibility = View.VISIBLE
                                errorView.text = it.errorMessage
                            }
                            is TextInputLayout -> {
                                errorView.error = it.errorMessage
                            }
                        }

                    } ?: kotlin.run {
                        // With no errorView, the message goes to a TextInputLayout parent or
                        // grandparent.
                        if (this.parent is TextInputLayout) {
                            (this.parent as TextInputLayout).error = it.errorMessage
                        } else if (this.parent.parent is TextInputLayout) {
                            (this.parent.parent as TextInputLayout).error = it.errorMessage
                        }
                    }
                    // Leaving the run block ends forEach, so later validators are not checked.
                    return@loop
                } else {
                    // Each passing validator clears the error view. For validators [A passes, B
                    // fails], A clears the view, then B sets its own message and the result is
                    // false.
                    isValid = true
                    errorView?.run {
                        when (errorView) {
                            is TextView -> {
                                errorView.visibility = View.GONE
                                errorView.text = String.empty
                            }
                            is TextInputLayout -> {
                                errorView.error = String.empty
                            }
                        }

                    } ?: kotlin.run {
                        if (this.parent is TextInputLayout) {
                            (this.parent as TextInputLayout).error = null
                        } else if (this.parent.parent is TextInputLayout) {
                            (this.parent.parent as TextInputLayout).error = null
                        }
                    }
                }
            }
        }
        isValid
    }

    return if (justTriggerValidation) {
        validate()
    } else {
        // In this mode nothing is checked until the next edit, and every call adds another
        // watcher.
        this.addTextChangedListener(SimpleTextWatcher(afterChanged = {
            validate()
        }))
        null
    }

}
