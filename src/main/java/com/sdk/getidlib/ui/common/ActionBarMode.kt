/*
 * Enumerates the action bar modes HIDE, BACK, PLUS and DONE.
 */
package com.sdk.getidlib.ui.common

enum class ActionBarMode {
    HIDE, BACK, PLUS, DONE
}
