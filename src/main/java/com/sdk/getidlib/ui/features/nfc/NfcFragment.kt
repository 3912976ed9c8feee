/*
 * Runs the passport NFC step: an animated phone prompt, buttons that either hand control to the
 * presenter or open a scan dialog, and a chip read for a tag delivered through startScanNfc. The
 * tag is read with a key built from the presenter's MRZ record. ReadTask does the reading on a
 * background thread. It opens the chip, authenticates with PACE or falls back to BAC, reads DG1
 * and DG2, and saves the first face image through the presenter. Back on the UI thread it shows
 * the success or error layout, passes the MRZ text on and closes the dialog that
 * startNfcScanDialog opened.
 */
package com.sdk.getidlib.ui.features.nfc

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.FileEncodeUtils
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.helpers.ImageUtil
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.presentation.features.nfc.NfcContract
import com.sdk.getidlib.ui.global.BaseFragment
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.util.ArrayList
import net.sf.scuba.smartcards.CardService
import org.jmrtd.BACKey
import org.jmrtd.BACKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardSecurityFile
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SecurityInfo
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

class NfcFragment : BaseFragment<NfcContract.Presenter>(), NfcContract.View {
    override val layoutRes: Int = R.layout.fragment_nfc
    override val presenter: NfcContract.Presenter by lazy {
        // The non-null assertion on di throws if the factory has not been set up before the
        // presenter is first used.
        GetIDFactory.di!!.presentation.nfc()
    }

    /**
     * Created once in initView, and the same instance is shown again on every scan attempt.
     */
    private lateinit var dialogFragment: ScanNfcDialogFragment
    private lateinit var objectAnimator: ObjectAnimator
    private var timer: CountDownTimer? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view is attached before onStart so the presenter can call back into this fragment.
        presenter.view = this
        presenter.onStart()

        // initView uses view!!, which is set by now because onActivityCreated runs after the view
        // is created.
        initView()
    }

    private fun initView() {
        dialogFragment = ScanNfcDialogFragment.create()
        startScanNfcAnimation()
        view!!.findViewById<AppCompatTextView>(R.id.tvScanNfcNext)
            .setOnClickListener { presenter.onClickAgree() }
        view!!.findViewById<AppCompatImageView>(R.id.ivScanNfcNext)
            .setOnClickListener { presenter.onClickAgree() }
        view!!.findViewById<AppCompatTextView>(R.id.tvSkip)
            .setOnClickListener { presenter.onClickAgree() }
        view!!.findViewById<AppCompatTextView>(R.id.tvSkipNfcError)
            .setOnClickListener { presenter.onClickAgree() }
        view!!.findViewById<AppCompatImageView>(R.id.ivScanNfcError)
            .setOnClickListener { startNfcScanDialog() }
        // The next and skip controls all go to onClickAgree; only the two scan images open the
        // dialog and start its timer.
        view!!.findViewById<AppCompatImageView>(R.id.ivScanNfc)
            .setOnClickListener { startNfcScanDialog() }
    }

    private fun startNfcScanDialog() {
        startTimer()
        dialogFragment.show(childFragmentManager, null)
    }

    fun startScanNfc(tag: Tag) {
        // Without an MRZ record, or with any of the three key parts empty, nothing is read, and
        // the open dialog waits for the timer.
        presenter.mrzRecord?.let { mrzRecord ->

            var passportNumber: String = String.empty
            if (mrzRecord.validDocumentNumber){
                passportNumber = mrzRecord.documentNumber
            }else{
                // For a document number flagged as not valid, the letters O and I, in either case,
                // are treated as misread digits; "AB1o23I" becomes "AB10231".
                passportNumber = mrzRecord.documentNumber.replace("o","0",true)
                passportNumber = passportNumber.replace("i","1",true)
            }
            val dateOfExpiry = mrzRecord.expirationDate.toString()
            val dateOfBirth = mrzRecord.dateOfBirth.toString()
            if (passportNumber.isNotEmpty() && dateOfExpiry.isNotEmpty() && dateOfBirth.isNotEmpty()) {
                // The task holds the root view, the activity and the shared dialog until it
                // finishes.
                ReadTask(
                    IsoDep.get(tag), BACKey(passportNumber, dateOfBirth, dateOfExpiry),
                    dialogFragment,
                    view!!,
                    requireActivity(),
                    presenter
                ).execute()
            }
        }

    }

    // Resumes the animation onStop paused; onActivityCreated has started it before the first start.
    override fun onStart() {
        super.onStart()
        objectAnimator.resume()
    }

    override fun onStop() {
        objectAnimator.pause()
        super.onStop()
    }

    private fun startTimer() {
        // Gives the user 60 seconds to present the chip. After that the dialog is closed if it is
        // still showing. A new timer starts on every dialog launch and cancels the one before, so
        // only the latest dialog's 60 seconds count.
        timer?.cancel()
        timer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // The dialog may already have been closed by ReadTask, so it is only dismissed,
                // with a toast, while still showing.
                if (dialogFragment.isVisible){
                    showToast("Session timeout")
                    dialogFragment.dismiss()
                }
                this.cancel()
            }
        }.apply { start() }
    }

    private fun startScanNfcAnimation() {
        val targetView = view!!.findViewById<AppCompatImageView>(R.id.ivPhone)
        // Both end values come from the view's y read once here, 100 pixels apart; with y = 400
        // the translationY moves between 300 and 400.
        objectAnimator = ObjectAnimator.ofFloat(
            targetView,
            "translationY",
            targetView.y - 100,
            targetView.y
        )
        objectAnimator.apply {
            // Each leg takes 4 seconds, and REVERSE with INFINITE swings the image back and forth
            // until onStop pauses it.
            duration = 4000
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            // The listener keeps the animator and this fragment, which ScanAnimationTask later
            // uses to hide the done mark and resume the animation.
            addListener(ScanAnimationListener(objectAnimator, 0, this@NfcFragment))
            start()
        }
    }

    /**
     * Errors are returned, not thrown, so a null result means the whole read succeeded and
     * onPostExecute picks the layout from it.
     */
    private class ReadTask(
        private val isoDep: IsoDep,
        private val bacKey: BACKeySpec,
        val dialog: ScanNfcDialogFragment,
        val view: View,
        val context: Context,
        val presenter: NfcContract.Presenter
    ) :
        AsyncTask<Void?, Void?, Exception?>() {
        /**
         * Read in onPostExecute only when the result is null, and null is returned only after this
         * has been assigned.
         */
        private lateinit var dg1File: DG1File
        private lateinit var dg2File: DG2File
        private var imageBase64: String? = null
        private var bitmap: Bitmap? = null
        override fun doInBackground(vararg params: Void?): Exception? {
            var cardService: CardService? = null
            try {
                cardService = CardService.getInstance(isoDep)
                cardService.open()
                val service = PassportService(
                    cardService,
                    PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                    PassportService.DEFAULT_MAX_BLOCKSIZE,
                    true,
                    false
                )
                service.open()
                // Each PACEInfo in EF.CardSecurity gets one PACE attempt. A missing file or a
                // failed attempt is logged and swallowed, so the read carries on without PACE.
                var paceSucceeded = false
                try {
                    val cardSecurityFile =
                        CardSecurityFile(service.getInputStream(PassportService.EF_CARD_SECURITY))
                    val securityInfoCollection: Collection<SecurityInfo> =
                        cardSecurityFile.securityInfos
                    for (securityInfo: SecurityInfo in securityInfoCollection) {
                        if (securityInfo is PACEInfo) {
                            val paceInfo: PACEInfo = securityInfo
                            service.doPACE(
                                bacKey,
                                paceInfo.objectIdentifier,
                                PACEInfo.toParameterSpec(paceInfo.parameterId),
                                null
                            )
                            paceSucceeded = true
                        }
                    }
                } catch (e: Exception) {
                    Log.w("TAG", e)
                }
                // The flag tells the service whether a PACE session is already in place when the
                // applet is selected.
                service.sendSelectApplet(paceSucceeded)
                if (!paceSucceeded) {
                    // Without PACE, fall back to BAC when EF.COM cannot be read
                    try {
                        // Reading one byte of EF.COM tests whether the chip allows access as it
                        // stands. If doBAC then fails too, its exception reaches the outer catch
                        // and the read ends in error.
                        service.getInputStream(PassportService.EF_COM).read()
                    } catch (e: Exception) {
                        service.doBAC(bacKey)
                    }
                }
                // DG1 holds the chip's MRZ data and DG2 its encoded face images.
                dg1File = DG1File(service.getInputStream(PassportService.EF_DG1))
                dg2File = DG2File(service.getInputStream(PassportService.EF_DG2))
                val faceInfos = dg2File.faceInfos
                val allFaceImageInfos: MutableList<FaceImageInfo> = ArrayList()
                // Images from every face record are gathered, but only the first is decoded.
                for (faceInfo: FaceInfo in faceInfos) {
                    allFaceImageInfos.addAll(faceInfo.faceImageInfos)
                }
                // A chip with no face image still counts as a success, with no file saved.
                if (allFaceImageInfos.isNotEmpty()) {
                    val faceImageInfo = allFaceImageInfos.first()
                    val imageLength = faceImageInfo.imageLength
                    val dataInputStream = DataInputStream(faceImageInfo.imageInputStream)
                    // readFully throws if the stream ends before imageLength bytes, and that
                    // becomes the task's error.
                    val buffer = ByteArray(imageLength)
                    dataInputStream.readFully(buffer, 0, imageLength)
                    val inputStream: InputStream = ByteArrayInputStream(buffer, 0, imageLength)
                    // If decoding yields null, the bitmap!! below throws and the read is reported
                    // as an error.
                    bitmap = ImageUtil.decodeImage(
                        context, faceImageInfo.mimeType, inputStream
                    )
                    // Every successful read writes to the same path, filesDir plus "/nfc-face".
                    val file = FileEncodeUtils().getImageFile(
                        "${context.filesDir.absolutePath}/${"nfc-face".lowercase()}",
                        bitmap!!
                    )

                    // Called on the background thread, before onPostExecute runs.
                    presenter.saveNfcFile(file)
                }
                return null
            } catch (e: Exception) {
                return e
            } finally {
                // Ends the chip connection, whether the read succeeded or not.
                cardService?.close()
            }
        }

        /**
         * Runs on the UI thread and shows exactly one of the three layouts.
         */
        override fun onPostExecute(result: Exception?) {
            if (result == null) {
                view.findViewById<View>(R.id.layout_pre_scan_nfc).visibility = View.GONE
                view.findViewById<View>(R.id.layout_scan_nfc_success).visibility = View.VISIBLE
                view.findViewById<View>(R.id.layout_scan_nfc_error).visibility = View.GONE

                // The MRZ text is handed over only on success, after the success layout is shown.
                presenter.saveNfcRecord(dg1File.mrzInfo.toString())
            } else {
                view.findViewById<View>(R.id.layout_pre_scan_nfc).visibility = View.GONE
                view.findViewById<View>(R.id.layout_scan_nfc_success).visibility = View.GONE
                view.findViewById<View>(R.id.layout_scan_nfc_error).visibility = View.VISIBLE
            }
            // Closes the dialog in both outcomes unless the timer has already dismissed it.
            if (dialog.isVisible) {
                dialog.dismiss()
            }
        }
    }
}
