/*
 * Runs a camera screen that snaps a document photo, crops it to the on-screen overlay frame and
 * hands the bitmap to the presenter, reading MRZ text first when the presenter asks for it.
 * onActivityCreated builds the text recognizer and starts the presenter, and onStart checks the
 * camera permission each time. That check either adds a permission fragment, whose callbacks lead
 * to initCamera or presenter.permissionDenied, or sets up the camera directly. takePicture starts
 * a snapshot whose result reaches cameraListener, then goes through convertToBitmap,
 * resizeBitmapByFrame, the recognizer and getMrz before presenter.onPictureTaken. The recognizer
 * lives from onActivityCreated to onDestroyView, so pictures are processed only while the view
 * exists.
 */
package com.sdk.getidlib.ui.features.photo_document

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.SparseArray
import androidx.core.app.ActivityCompat
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Engine
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Hdr
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.Preview
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.PermissionRequestFragment
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.hide
import com.sdk.getidlib.app.utils.setVisibility
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.mrz.MrzParser
import com.sdk.getidlib.presentation.features.photo_document.PhotoDocumentContract
import com.sdk.getidlib.ui.global.BaseFragment
import kotlinx.android.synthetic.main.fragment_photo_document.view.*

abstract class PhotoDocumentFragment : BaseFragment<PhotoDocumentContract.Presenter>(),
    PhotoDocumentContract.View,
    PermissionRequestFragment.Listener {

    companion object {
        /**
         * Log tag used when removing the permission fragment throws.
         */
        val TAG: String = PhotoDocumentFragment::class.java.simpleName
    }

    override val layoutRes: Int = R.layout.fragment_photo_document

    // Holds the last schema given to setDesignColorSchema, whether or not its theme is light.
    private var designColorSchema: DesignColorSchema? = null

    // Reading this before onActivityCreated throws UninitializedPropertyAccessException, because
    // it is lateinit.
    private lateinit var textRecognizer: TextRecognizer

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        textRecognizer = TextRecognizer.Builder(requireActivity().applicationContext).build()
        // The view is attached before onStart so that calls the presenter makes while starting can
        // reach this fragment.
        presenter.view = this
        presenter.onStart()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, so a permission revoked in system
        // settings is caught again here.
        checkPermissionBeforeStartCamera()
    }

    // Registered in initCamera and removed in onDestroyView, so captures are delivered only while
    // the view exists.
    private val cameraListener = object : CameraListener() {
        override fun onPictureTaken(result: PictureResult) {
            convertToBitmap(result)
        }
    }

    override fun onDestroyView() {
        // Detaches the listener so the camera no longer calls into a view being torn down.
        requireView().camera.removeCameraListener(cameraListener)
        // The next view gets its own recognizer in onActivityCreated.
        textRecognizer.release()
        super.onDestroyView()
    }

    // Hiding the panel also clears the settings link's listener, so a hidden panel cannot trigger
    // presenter.onClickToGoSettings.
    override fun changeCameraPermissionLayoutVisibility(visibility: Boolean) {
        if (visibility) {
            requireView().clCameraPermission.show()
            requireView().tvGoToSettings.setOnClickListener {
                presenter.onClickToGoSettings()
            }
        } else {
            requireView().clCameraPermission.gone()
            requireView().tvGoToSettings.setOnClickListener(null)
        }
    }

    override fun changePreviewVisibility(visibility: Boolean) {
        // Re-enables Use Photo, which its own click handler disables, so one press is accepted per
        // preview shown.
        requireView().tvUsePhoto.isEnabled = true
        requireView().clPhotoPreview.setVisibility(visibility, true)
    }

    override fun openAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The package URI opens the settings page of this app; activity!! throws if the fragment
        // is detached.
        val uri = Uri.fromParts("package", activity!!.packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    // A snapshot grabs a frame from the preview instead of a full sensor capture; it arrives in
    // cameraListener.onPictureTaken.
    override fun takePicture() = requireView().camera.takePictureSnapshot()

    override fun blink() = requireView().blinkView.blink()

    override fun showPreviewPicture(image: Bitmap) {
        requireView().ivPreview.setImageBitmap(image)
    }

    override fun permissionGranted(permissionName: String) {
        // The camera is configured before the permission fragment is taken off the screen.
        initCamera()
        removePermissionFragment()
    }

    override fun permissionDenied(messageDenied: String?) {
        presenter.permissionDenied()
        removePermissionFragment()
    }

    // When permission is missing, the outcome comes back later through permissionGranted or
    // permissionDenied, not here.
    private fun checkPermissionBeforeStartCamera() {
        if (checkIsNeedToShowCameraPermission()) {
            startPermissionFragment(Manifest.permission.CAMERA)
        } else {
            initCamera()
        }
    }

    private fun initCamera() {
        changeCameraPermissionLayoutVisibility(false)
        requireView().camera.apply {
            // Binding to viewLifecycleOwner opens and closes the camera with this fragment's view.
            setLifecycleOwner(viewLifecycleOwner)
            // Each start sets the camera up again; the listener is registered once.
            removeCameraListener(cameraListener)
            addCameraListener(cameraListener)
            setAudio(Audio.OFF)
            setEngine(Engine.CAMERA2)
            setFacing(Facing.BACK)
            mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
            setMode(Mode.PICTURE)
            setPreview(Preview.GL_SURFACE)
            setUseDeviceOrientation(false)
            setHdr(Hdr.ON)
        }
        setListeners()
    }

    // apply makes the presenter the receiver, so the bare calls inside the click lambdas go to it.
    private fun setListeners() = presenter.apply {
        requireView().btnCapture.setOnClickListener {
            onCaptureClicked()
        }
        requireView().tvRetake.setOnClickListener {
            onRetakeClicked()
        }
        requireView().tvUsePhoto.setOnClickListener {
            onUsePhotoClicked()
            // Disabling after the click blocks repeated submissions until changePreviewVisibility
            // enables the button again.
            requireView().tvUsePhoto?.isEnabled = false
        }
    }

    private fun checkIsNeedToShowCameraPermission() =
        ActivityCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED

    private fun startPermissionFragment(permission: String) {
        val fragment = PermissionRequestFragment()
        fragment.mListener = this
        fragment.arguments = Bundle().apply {
            putString("PERMISSION NAME", permission)
        }
        // The TAG lets removePermissionFragment find this fragment again; fragmentManager!! throws
        // if the fragment is detached.
        fragmentManager!!.beginTransaction()
            .add(R.id.fragment_permission, fragment, PermissionRequestFragment.TAG)
            .commit()
    }

    private fun convertToBitmap(result: PictureResult) {
        val startTime = System.currentTimeMillis()
        result.toBitmap(object : BitmapCallback {
            override fun onBitmapReady(source: Bitmap?) {
                // A null source skips the frame builder and the recognizer, which need a bitmap;
                // the presenter still gets null, so it dismisses the loading.
                if (source == null) {
                    showToast("bitmap == null")
                    presenter.onPictureTaken(null, requireContext())
                    return
                }
                // The crop uses the overlay's current on-screen position, so the view must still
                // exist when the bitmap arrives.
                val bitmap = resizeBitmapByFrame(source)
                val frame = Frame.Builder().setBitmap(bitmap).build()
                // detect runs before isOperational is checked; its blocks are used only when the
                // recognizer reports it is operational.
                val mrzItems: SparseArray<TextBlock>? = textRecognizer.detect(frame)
                if (textRecognizer.isOperational) {
                    if (presenter.isMrzRequired()) getMrz(mrzItems)
                } else Log.e("Download detector", "Detector dependencies are not yet available.")
                // The presenter gets the bitmap whether MRZ reading ran, was skipped or found
                // nothing.
                presenter.onPictureTaken(bitmap, requireContext())
                val conversionTime = System.currentTimeMillis() - startTime
                Log.d("NV21", "Conversion to Bitmap: ${conversionTime}ms")
            }
        })
    }

    // Keeps only blocks containing '<', strips their spaces and joins them with newlines in
    // SparseArray order; blocks "AB<C D" and "12<3" give "AB<CD\n12<3". When no block matches, an
    // empty string is parsed; null items save nothing.
    private fun getMrz(items: SparseArray<TextBlock>?) {
        var text = String.empty
        if (items != null) {
            for (i in 0 until items.size()) {
                val block = items.valueAt(i)
                if (block.value.contains("<")) {
                    if (text.isNotEmpty()) {
                        text += "\n"
                    }
                    text += block.value.replace(" ", "")
                }
            }
            Log.e("MRZ", text)
            val record = MrzParser.parse(text)
            presenter.saveMrzRecord(record)
        }
    }

    // Crops the captured picture to the area under the overlay frame
    private fun resizeBitmapByFrame(source: Bitmap?): Bitmap? {
        if (source == null) return null
        // Horizontal scale uses the screen width and vertical scale uses the camera view height; a
        // 3000×4000 bitmap on a 1080-pixel screen with a 1440-pixel camera view gives ratios of
        // about 2.78, so an overlay x of 100 becomes about 278.
        val widthRatio = source.width.toDouble() / resources.displayMetrics.widthPixels
        val heightRatio = source.height.toDouble() / requireView().camera.height
        val x = requireView().viewOverlayFrame.x * widthRatio
        val y = requireView().viewOverlayFrame.y * heightRatio
        val width = requireView().viewOverlayFrame.width * widthRatio
        val height = requireView().viewOverlayFrame.height * heightRatio
        return cropBitmap(source, x, y, width, height)
    }

    // toInt truncates the values; createBitmap throws IllegalArgumentException unless x+width and
    // y+height fit inside the source.
    private fun cropBitmap(source: Bitmap, x: Double, y: Double, width: Double, height: Double): Bitmap {
        return Bitmap.createBitmap(
            source,
            x.toInt(),
            y.toInt(),
            width.toInt(),
            height.toInt()
        )
    }

    // Yields null when no fragment carries the tag; a commit that throws IllegalStateException, as
    // after state is saved, is logged and not rethrown.
    private fun removePermissionFragment() =
        fragmentManager!!.findFragmentByTag(PermissionRequestFragment.TAG)?.let {
            try {
                fragmentManager!!.beginTransaction().remove(it).commit()
            } catch (e: IllegalStateException) {
                Log.e(TAG, e.toString())
            }
        }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        // Only light themes tint the overlay; Color.parseColor throws IllegalArgumentException on
        // a malformed hex string.
        if (design.isLightTheme) {
            mPrimaryColorHex = design.primaryColorHex
            mPrimaryColorHex?.let {
                val tintColor = Color.parseColor(it)
                // With SRC_OUT, the tint appears only where the drawable's own pixels are
                // transparent, and its opaque parts are cleared.
                requireView().viewOverlayFrame.drawable.setColorFilter(
                    tintColor,
                    PorterDuff.Mode.SRC_OUT
                )
            }
        }
        designColorSchema = design
    }

    // Both accept controls only hide the dialog; each call replaces their listeners, so repeated
    // errors do not stack handlers.
    override fun showErrorDialog(title: String, description: String) {
        requireView().frameDocumentErrorDialog.show()
        requireView().tvTitle.text = title
        requireView().tvDescription.text = description
        requireView().tvStatusDialogAccept.setOnClickListener {
            requireView().frameDocumentErrorDialog.hide()
        }
        requireView().ivStatusDialogAccept.setOnClickListener {
            requireView().frameDocumentErrorDialog.hide()
        }
    }
}
