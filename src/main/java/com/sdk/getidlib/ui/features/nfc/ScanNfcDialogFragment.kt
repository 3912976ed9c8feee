package com.sdk.getidlib.ui.features.nfc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sdk.getidlib.R
import com.sdk.getidlib.ui.global.BaseDialog

/**
 * Asks the user to hold the document to the phone while the chip is read. NfcFragment shows it
 * and dismisses it when the read ends or the time runs out.
 */
class ScanNfcDialogFragment : BaseDialog() {

    companion object {
        /**
         * The dialog takes no arguments.
         */
        fun create(): ScanNfcDialogFragment = ScanNfcDialogFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false, since the dialog adds the view to its own window.
        return inflater.inflate(R.layout.dialog_scan_nfc, container, false)
    }
}
