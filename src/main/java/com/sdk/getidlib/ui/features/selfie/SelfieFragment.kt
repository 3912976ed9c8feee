/*
 * Runs a front-camera selfie screen. On each start it checks the camera permission and either adds
 * a permission-request fragment or configures the CameraView. Button taps go to the presenter,
 * which calls back into view methods such as takePicture, takeVideo, blink and showPreviewPicture.
 * Camera results come back through cameraListener: snapshots are cropped to the overlay frame
 * before the bitmap goes to the presenter, and finished videos hand their file to the presenter.
 * The listener is removed in onDestroyView so callbacks stop with the view.
 */
package com.sdk.getidlib.ui.features.selfie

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
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager
import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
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
import com.sdk.getidlib.app.utils.setVisibility
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.selfie.SelfieContract
import com.sdk.getidlib.ui.global.BaseFragment
import com.sdk.getidlib.ui.view.blink.BlinkView
import java.io.File

class SelfieFragment : BaseFragment<SelfieContract.Presenter>(), SelfieContract.View,
    PermissionRequestFragment.Listener {

    /**
     * Set by setDesignColorSchema for both light and dark schemas; no other code in this class
     * reads it.
     */
    private var designColorSchema: DesignColorSchema? = null

    override val layoutRes: Int = R.layout.fragment_selfie

    /**
     * Resolved on first access from the global factory; the !! throws NullPointerException if
     * GetIDFactory.di is not yet set at that point.
     */
    override val presenter: SelfieContract.Presenter by lazy {
        GetIDFactory.di!!.presentation.selfie()
    }

    /**
     * Both the views and the presenter's view reference are set here, before onStart runs, so
     * presenter callbacks triggered by camera setup have a view to call.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setViews()
        presenter.run {
            view = this@SelfieFragment
            onStart()
        }
    }

    /**
     * The permission check runs on every start, after onActivityCreated has attached the
     * presenter, so returning from app settings checks the permission again.
     */
    override fun onStart() {
        super.onStart()
        checkPermissionBeforeStartCamera()
    }

    override fun onDestroyView() {
        requireView().findViewById<CameraView>(R.id.camera).removeCameraListener(cameraListener)
        super.onDestroyView()
    }

    /**
     * The settings link gets a click listener only while the layout is shown, and the listener is
     * cleared when the layout is hidden.
     */
    override fun changeCameraPermissionLayoutVisibility(visibility: Boolean) {
        if (visibility) {
            requireView().findViewById<ConstraintLayout>(R.id.clCameraPermission).show()
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings).setOnClickListener {
                presenter.onClickToGoSettings()
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.clCameraPermission).gone()
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings).setOnClickListener(null)
        }
    }

    override fun changePreviewVisibility(visibility: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.clPhotoPreview).setVisibility(
                visibility,
                invisibleGone = false
        )
    }

    /**
     * The "package" scheme with this app's package name opens this app's own details page;
     * activity!! throws if the fragment is detached.
     */
    override fun openAppSettings() {
        val intent: Intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        }
        val uri = Uri.fromParts("package", activity!!.packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * The snapshot is taken from the preview surface, and its result arrives later in
     * cameraListener.onPictureTaken, not here.
     */
    override fun takePicture() {
        requireView().findViewById<CameraView>(R.id.camera).takePictureSnapshot()
    }

    /**
     * The isTakingVideo check makes repeat calls do nothing while recording. Every recording goes
     * to the same VIDEO_NAME path under the app's internal files directory.
     */
    override fun takeVideo() {
        if (!requireView().findViewById<CameraView>(R.id.camera).isTakingVideo) {
            requireView().findViewById<CameraView>(R.id.camera).takeVideoSnapshot(File(context!!.filesDir, VIDEO_NAME))
        }
    }

    /**
     * Stopping only while recording keeps stray calls harmless; the finished file is then
     * delivered through onVideoTaken.
     */
    override fun stopVideo() {
        if (requireView().findViewById<CameraView>(R.id.camera).isTakingVideo) {
            requireView().findViewById<CameraView>(R.id.camera).stopVideo()
        }
    }

    override fun blink() {
        requireView().findViewById<BlinkView>(R.id.blinkView).blink()
    }

    override fun showPreviewPicture(image: Bitmap) {
        requireView().findViewById<AppCompatImageView>(R.id.ivPreview).setImageBitmap(image)
    }

    /**
     * PermissionRequestFragment calls this through mListener. The camera is set up before the
     * request fragment is removed.
     */
    override fun permissionGranted(permissionName: String) {
        initCamera()
        removePermissionFragment()
    }

    /**
     * The denial is reported to the presenter, and the request fragment is removed on this path
     * too.
     */
    override fun permissionDenied(messageDenied: String?) {
        presenter.permissionDenied()
        removePermissionFragment()
    }

    private fun setViews() {
    }

    /**
     * A missing CAMERA permission adds the request fragment, and the camera waits for
     * permissionGranted; otherwise the camera is configured at once.
     */
    private fun checkPermissionBeforeStartCamera() {
        if (checkIsNeedToShowCameraPermission()) {
            startPermissionFragment(Manifest.permission.CAMERA)
        } else {
            initCamera()
        }
    }

    /**
     * This is reached from onStart or from permissionGranted, and in both cases the permission is
     * already held, so the permission layout is hidden first.
     */
    private fun initCamera() {
        changeCameraPermissionLayoutVisibility(false)
        val camera = requireView().findViewById<CameraView>(R.id.camera)
        with(camera) {
            setLifecycleOwner(viewLifecycleOwner)
            // Each start sets the camera up again; the listener is registered once.
            removeCameraListener(cameraListener)
            addCameraListener(cameraListener)
            audio = Audio.OFF
            engine = Engine.CAMERA2
            facing = Facing.FRONT
            mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
            mode = Mode.VIDEO
            preview = Preview.GL_SURFACE
            setUseDeviceOrientation(false)
            hdr = Hdr.ON
        }
        setListeners()
    }

    /**
     * The three buttons are rebound on each camera setup; setOnClickListener replaces any earlier
     * listener, so the bindings do not stack.
     */
    private fun setListeners() = presenter.apply {

        requireView().findViewById<AppCompatImageButton>(R.id.btnCapture).setOnClickListener { onCaptureClicked() }
        requireView().findViewById<AppCompatTextView>(R.id.tvRetake).setOnClickListener { onRetakeClicked() }
        requireView().findViewById<AppCompatTextView>(R.id.tvUsePhoto).setOnClickListener { onUsePhotoClicked() }
    }

    /**
     * Returns true when CAMERA is not granted; context!! throws if the fragment is detached.
     */
    private fun checkIsNeedToShowCameraPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.CAMERA
        ) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * The permission goes in under the "PERMISSION NAME" key, which the request fragment must read
     * under the same key. Adding the fragment with PermissionRequestFragment.TAG lets
     * removePermissionFragment find it again.
     */
    private fun startPermissionFragment(permission: String) {
        val fragment = PermissionRequestFragment()
        fragment.mListener = this
        val args = Bundle()
        args.putString("PERMISSION NAME", permission)
        fragment.arguments = args
        fragmentManager!!
                .beginTransaction()
                .add(R.id.fragment_permission, fragment, PermissionRequestFragment.TAG)
                .commit()
    }

    /**
     * This listener is added in initCamera and removed in onDestroyView; it is the only route by
     * which capture results reach the presenter.
     */
    private val cameraListener: CameraListener = object : CameraListener() {
        override fun onPictureTaken(result: PictureResult) {
            convertToBitmap(result)
        }

        // result.file is the VIDEO_NAME file that takeVideo passed to the camera.
        override fun onVideoTaken(result: VideoResult) {
            presenter.onVideoTaken(result.file)
        }

        override fun onVideoRecordingEnd() {
            Log.d(TAG, "onVideoRecordingEnd")
            super.onVideoRecordingEnd()
        }

        override fun onVideoRecordingStart() {
            Log.d(TAG, "onVideoRecordingStart")
            super.onVideoRecordingStart()
        }

        // The library's own handling runs first, and only then is the presenter told that the
        // camera is open.
        override fun onCameraOpened(options: CameraOptions) {
            Log.d(TAG, "onCameraOpened")
            super.onCameraOpened(options)
            presenter.onCameraOpened()
        }

        override fun onCameraClosed() {
            Log.d(TAG, "onCameraClosed")
            super.onCameraClosed()
        }
    }

    /**
     * toBitmap decodes asynchronously. startTime is taken before the call, so the logged time
     * covers the decode, the crop and the presenter call.
     */
    private fun convertToBitmap(result: PictureResult) {
        val startTime = System.currentTimeMillis()
        result.toBitmap(object : BitmapCallback {
            override fun onBitmapReady(source: Bitmap?) {
                // A null bitmap shows a toast, and execution continues: resizeBitmapByFrame
                // returns null and onPictureTaken receives null.
                if (source == null) {
                    showToast("bitmap == null")
                }
                val bitmap = resizeBitmapByFrame(source)
                presenter.onPictureTaken(bitmap, requireContext())
                val conversionTime = System.currentTimeMillis() - startTime
                Log.d("NV21", "Conversion to Bitmap: ${conversionTime}ms")
            }
        })
    }

    /**
     * Maps the overlay frame from view coordinates to bitmap pixels, scaling horizontally by
     * screen width and vertically by camera view height. Example: a 720x1280 bitmap, a 1080-pixel
     * screen and a 1920-pixel camera view give both ratios 0.667; a frame at (90, 300) sized
     * 900x1200 becomes the crop (60, 200, 600, 800).
     */
    private fun resizeBitmapByFrame(source: Bitmap?): Bitmap? {
        if (source == null) {
            return null
        }
        val ratioW = source.width / resources.displayMetrics.widthPixels.toDouble()
        val ratioH = source.height / requireView().findViewById<CameraView>(R.id.camera).height.toDouble()
        // x and y are the frame's position within its parent view, so the mapping above lines up
        // with the bitmap only when that parent shares the camera view's origin.
        val x = requireView().findViewById<AppCompatImageView>(R.id.viewOverlayFrame).x * ratioW
        val y = requireView().findViewById<AppCompatImageView>(R.id.viewOverlayFrame).y * ratioH
        val width = requireView().findViewById<AppCompatImageView>(R.id.viewOverlayFrame).width * ratioW
        val height = requireView().findViewById<AppCompatImageView>(R.id.viewOverlayFrame).height * ratioH
        return cropBitmap(source, x, y, width, height)
    }

    /**
     * toInt truncates toward zero, so 60.7 becomes 60. Bitmap.createBitmap throws
     * IllegalArgumentException if the rectangle extends past the source bitmap.
     */
    private fun cropBitmap(source: Bitmap, x: Double, y: Double, width: Double, height: Double): Bitmap {
        return Bitmap.createBitmap(
                source, x.toInt(), y.toInt(), width.toInt(), height.toInt()
        )
    }

    /**
     * Returns one of three values: commit's id when the request fragment is found, Log.e's return
     * value if commit throws IllegalStateException, or null when no such fragment is attached.
     */
    private fun removePermissionFragment(): Int? {
        val fragmentManager: FragmentManager = this.fragmentManager!!
        val fragment = fragmentManager.findFragmentByTag(PermissionRequestFragment.TAG)
        if (fragment != null) {
            return try {
                fragmentManager
                        .beginTransaction()
                        .remove(fragment)
                        .commit()
            } catch (e: IllegalStateException) {
                Log.e(TAG, e.toString())
            }
        }
        return null
    }

    /**
     * Only light themes tint the overlay frame. Color.parseColor throws IllegalArgumentException
     * on an unparsable hex string, and MULTIPLY blends that colour into the frame drawable. Dark
     * themes leave the frame untinted, but the schema is still stored.
     */
    override fun setDesignColorSchema(design: DesignColorSchema) {
        if (design.isLightTheme) {
            mPrimaryColorHex = design.primaryColorHex
            mPrimaryColorHex?.let {
                val color = Color.parseColor(it)
                requireView().findViewById<AppCompatImageView>(R.id.viewOverlayFrame).drawable.setColorFilter(
                        color, PorterDuff.Mode.MULTIPLY)
            }
        }
        this.designColorSchema = design
    }

    /**
     * TAG labels this class's log lines. VIDEO_NAME is the one file name that every recording
     * started by takeVideo writes to.
     */
    companion object {
        val TAG: String = SelfieFragment::class.java.simpleName
        const val VIDEO_NAME: String = "video.mp4"
    }
}
