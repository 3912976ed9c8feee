/*
 * Enumerates the two custom menu icon modes, PLUS and DONE.
 */
package com.sdk.getidlib.ui.common

enum class CustomMenuIconMode {
    PLUS, DONE
}
