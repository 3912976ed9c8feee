package com.sdk.getidlib.ui.features.form

import com.sdk.getidlib.helpers.InputValidator
import com.sdk.getidlib.helpers.ValidationHelper

/**
 * Validators of the required email field; the first failing one gives the message.
 */
fun createEmailFieldValidators(): Array<InputValidator> = arrayOf(
    InputValidator({ it.isNotBlank() }, "The field is required"),
    InputValidator({ ValidationHelper.isValidEmail(it) }, "Invalid email")
)

/**
 * Validators of the required first and last name fields.
 */
fun createNameFieldValidators(): Array<InputValidator> = arrayOf(
    InputValidator({ it.isNotBlank() }, "The field is required"),
    InputValidator({ ValidationHelper.isValidName(it) }, "Invalid name")
)
