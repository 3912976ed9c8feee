/*
 * Callback interface for a list's host, covering keyboard hiding, data refresh and per-position
 * file requests.
 */
package com.sdk.getidlib.ui.common.recycler

interface RecyclerActionListener {
    fun onHideKeyboard()
    fun onUpdateData()
    fun getFile(position: Int)
}
