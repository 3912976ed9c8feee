package com.sdk.getidlib.ui.view.customViews

/**
 * Events of a RecordButton press: start on touch, progress while held, finish on release or when
 * the maximum time has passed, cancel when the system takes the touch away.
 */
interface OnRecordListener {
    fun onRecordStart()
    fun onRecord()
    fun onRecordCancel()
    fun onRecordFinish()
}
