/*
 * NFC screen contract: the presenter exposes the stored MRZ record and saves the NFC record string
 * and image file.
 */
package com.sdk.getidlib.presentation.features.nfc

import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.global.BaseContract
import java.io.File

interface NfcContract {
    interface View : BaseContract.View
    interface Presenter : BaseContract.Presenter<View> {
        val mrzRecord: MrzRecord?
        fun saveNfcRecord(mrz: String)
        fun saveNfcFile(imageFile: File)
    }
}
