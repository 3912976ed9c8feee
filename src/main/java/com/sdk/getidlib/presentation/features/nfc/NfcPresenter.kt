/*
 * Backs the NFC screen with a thin layer over the document-type repository. On start it shows a
 * back-arrow toolbar titled with the NFC screen title. The MRZ record is read from, and NFC data
 * saved to, the repository directly.
 */
package com.sdk.getidlib.presentation.features.nfc

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode
import java.io.File

internal class NfcPresenter (private val documentTypeRepository: DocumentTypeRepository) :
    BasePresenterImpl<NfcContract.View>(), NfcContract.Presenter {

    override lateinit var view: NfcContract.View
    override var flowScreen: String? = Screens.Nfc.getScreenKey()
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "nfc"

    override fun onStart() {
        super.onStart()
        view.changeToolbarMode(ActionBarMode.BACK)
        view.changeTitleToolbar(Screens.Nfc.title)
    }

    /**
     * Not cached: every access calls the repository again.
     */
    override val mrzRecord: MrzRecord?
        get() = documentTypeRepository.getMrzRecord()

    override fun saveNfcRecord(mrz: String) {
        return documentTypeRepository.saveNfcRecord(mrz)
    }

    override fun saveNfcFile(imageFile: File) {
        return documentTypeRepository.saveNfcFile(imageFile)
    }

}
