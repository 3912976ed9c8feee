/*
 * Single-method callback interface through which implementers receive action menu presses.
 */
package com.sdk.getidlib.ui.common

interface ClickActionMenuListener {
    fun onActionMenuPressed()
}
