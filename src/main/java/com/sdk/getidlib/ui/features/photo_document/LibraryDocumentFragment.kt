/*
 * Picks the document's images from the gallery. A chooser is opened with a request code naming the
 * side. onActivityResult decodes the returned image, shows its preview, reads the MRZ when the
 * presenter asks for one, and passes the bitmap with the same code to the presenter. The presenter
 * drives the rest through the View methods: the document state, the accept button, the previews,
 * the permission layout and the no-document dialog.
 */
package com.sdk.getidlib.ui.features.photo_document

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextRecognizer
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.setVisibility
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.mrz.MrzParser
import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.features.photo_document.DocumentState
import com.sdk.getidlib.presentation.features.photo_document.LibraryPhotoDocumentContract
import com.sdk.getidlib.ui.dialog.message.MessageDialog
import com.sdk.getidlib.ui.global.BaseFragment
import kotlinx.android.synthetic.main.fragment_library_document.*

/**
 * Lets the user pick the document's images from the gallery instead of taking them with the
 * camera: the front only, or the front and the back for a two-sided document.
 */
class LibraryDocumentFragment : BaseFragment<LibraryPhotoDocumentContract.Presenter>(),
    LibraryPhotoDocumentContract.View {

    companion object {
        // The request codes are the presenter's image types: the front of a two-sided document,
        // its back, and the only side of a single one.
        private const val IMAGE_FRONT = 1
        private const val IMAGE_BACK = 2
        private const val IMAGE_SINGLE = 3
    }

    override val layoutRes: Int = R.layout.fragment_library_document

    override val presenter: LibraryPhotoDocumentContract.Presenter by lazy {
        GetIDFactory.di!!.presentation.libraryPhotoDocument()
    }

    // Stays SINGLE until the presenter calls setDocState, so the front button asks for
    // IMAGE_SINGLE until then.
    private var docState = DocumentState.SINGLE

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setViews()
        // The presenter gets its view before onStart, and only then is the accept button state
        // requested.
        presenter.view = this
        presenter.onStart()
        presenter.changeAcceptButtonState()
    }

    private fun setViews() {
        tvPickFront.setOnClickListener {
            // The code depends on the state: 3 for a single-sided document, 1 for the front of a
            // two-sided one.
            pickImage(if (docState == DocumentState.SINGLE) IMAGE_SINGLE else IMAGE_FRONT)
        }
        tvPickBack.setOnClickListener { pickImage(IMAGE_BACK) }
        tvAccept.setOnClickListener { presenter.onClickAgree() }
    }

    private fun pickImage(imageType: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        // The image type is the request code, so the same number comes back in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, null), imageType)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores foreign request codes, cancelled picks and results without a URI, so leaving the
        // picker changes nothing.
        if (requestCode !in IMAGE_FRONT..IMAGE_SINGLE || resultCode != Activity.RESULT_OK || uri == null) return
        // A null stream, or data decodeStream cannot read, both leave bitmap null and end in the
        // toast.
        val bitmap = requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        if (bitmap == null) {
            showToast("The image cannot be read")
            return
        }
        // Code 2 fills the back preview. Codes 1 and 3 fill the front preview, and 3 marks a
        // single image.
        if (requestCode == IMAGE_BACK) showBackPreview(bitmap) else showFrontPreview(bitmap, requestCode == IMAGE_SINGLE)
        // As on the camera screen, the MRZ is read before the image is handed on.
        if (presenter.isMrzRequired()) presenter.saveMrzRecord(readMrz(bitmap))
        // The request code is passed to the presenter as the image type.
        presenter.saveImage(bitmap, requireContext(), requestCode)
    }

    // Only text blocks holding '<' belong to the MRZ; spaces are dropped, one block per line.
    private fun readMrz(bitmap: Bitmap): MrzRecord? {
        // The recognizer is released in finally, including on the early return when it is not
        // operational.
        val recognizer = TextRecognizer.Builder(requireContext().applicationContext).build()
        try {
            if (!recognizer.isOperational) return null
            val blocks = recognizer.detect(Frame.Builder().setBitmap(bitmap).build())
            // A text block without '<', such as a printed label, is dropped. The remaining blocks
            // are joined with newlines, so the parser sees one line per block.
            val text = (0 until blocks.size()).map { blocks.valueAt(it).value }
                .filter { it.contains("<") }
                .joinToString("\n") { it.replace(" ", "") }
            // Null when no readable MRZ is found, and the caller still saves that null.
            return MrzParser.parse(text)
        } finally {
            recognizer.release()
        }
    }

    override fun changeCameraPermissionLayoutVisibility(visibility: Boolean) {
        if (visibility) {
            clCameraPermission.show()
            // The settings link has a listener only while the permission layout is shown; hiding
            // the layout removes it.
            tvGoToSettings.setOnClickListener { presenter.onClickToGoSettings() }
        } else {
            clCameraPermission.gone()
            tvGoToSettings.setOnClickListener(null)
        }
    }

    override fun changePreviewVisibility(visibility: Boolean) {
        ivFrontPreview.setVisibility(visibility, true)
        // The back preview can be visible only for a two-sided document.
        ivBackPreview.setVisibility(visibility && docState != DocumentState.SINGLE, true)
    }

    override fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Opens this app's details page in the system settings, where the user can grant the
        // camera permission.
        intent.data = Uri.fromParts("package", requireActivity().packageName, null)
        startActivity(intent)
    }

    // A single-sided document has no back to pick.
    override fun setDocState(docState: DocumentState) {
        this.docState = docState
        val hasBack = docState != DocumentState.SINGLE
        // Hides or shows both the back pick button and the back preview.
        tvPickBack.setVisibility(hasBack, true)
        ivBackPreview.setVisibility(hasBack, true)
    }

    override fun changeAcceptButtonState(acceptButtonEnabled: Boolean) {
        tvAccept.isEnabled = acceptButtonEnabled
        // The disabled state uses the faded gradient and the translucent text colour.
        ivAccept.setImageResource(
            if (acceptButtonEnabled) R.drawable.ic_btn_main_gradient else R.drawable.ic_btn_main_gradient_alpha
        )
        tvAccept.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (acceptButtonEnabled) android.R.color.white else R.color.whiteOpacityColor
            )
        )
    }

    override fun showFrontPreview(bitmap: Bitmap, isSingleImage: Boolean) {
        ivFrontPreview.setImageBitmap(bitmap)
    }

    override fun showBackPreview(bitmap: Bitmap) {
        ivBackPreview.setImageBitmap(bitmap)
    }

    override fun clearPreview(isFrontPreview: Boolean) {
        (if (isFrontPreview) ivFrontPreview else ivBackPreview).setImageDrawable(null)
    }

    override fun showErrorDialog() {
        // Shown through childFragmentManager, so the dialog belongs to this fragment rather than
        // the activity.
        MessageDialog.newInstance(
            getString(R.string.noDocumentDetected_title),
            getString(R.string.noDocumentDetected_message)
        ).show(childFragmentManager, MessageDialog::class.java.simpleName)
    }
}
