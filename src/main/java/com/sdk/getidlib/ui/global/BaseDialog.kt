package com.sdk.getidlib.ui.global

import androidx.appcompat.app.AppCompatDialogFragment

/**
 * Base of the library's dialogs.
 */
abstract class BaseDialog : AppCompatDialogFragment()
