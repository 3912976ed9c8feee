/*
 * Records a front-camera video of the user reading on-screen text, with a length in seconds that
 * comes from the presenter. onActivityCreated fills the views from presenter values and binds the
 * presenter. onStart then checks the camera and audio permissions. It either shows a
 * PermissionRequestFragment or configures the CameraView through initCamera. Touching the record
 * button, or the button reaching its time limit, toggles startPauseVideo, which shares the
 * isRecording flag, the duration and the countdown timer with the stop path. The finished file
 * reaches the presenter through cameraListener.
 */
package com.sdk.getidlib.ui.features.video_recording

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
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
import com.sdk.getidlib.app.utils.isVisible
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingContract
import com.sdk.getidlib.ui.global.BaseFragment
import com.sdk.getidlib.ui.view.blink.BlinkView
import com.sdk.getidlib.ui.view.customViews.OnRecordListener
import com.sdk.getidlib.ui.view.customViews.RecordButton
import java.io.File

class VideoRecordingFragment : BaseFragment<VideoRecordingContract.Presenter>(),
    VideoRecordingContract.View,
    PermissionRequestFragment.Listener {

    /**
     * The presenter comes from the DI graph on first access, and di!! throws if GetIDFactory.di is
     * still null at that point.
     */
    override val presenter by lazy {
        GetIDFactory.di!!.presentation.videoRecording()
    }

    override val layoutRes = R.layout.fragment_video_record

    private var designColorSchema: DesignColorSchema? = null
    /**
     * Recording length in milliseconds. setViews replaces the 10000 default with the presenter's
     * seconds × 1000, and both the record button's limit and the countdown read it.
     */
    private var duration: Int = 10000
    /**
     * Assigned only in startTimer. stoppedVideoRecording cancels it without an isInitialized
     * check, which holds because it runs only after startPauseVideo has started a recording and
     * with it the timer.
     */
    private lateinit var timer: CountDownTimer

    /**
     * Set and cleared by startPauseVideo, also cleared by the done button's click, and read by the
     * countdown to decide whether to update the time text.
     */
    private var isRecording = false

    /**
     * Presenter values such as the readable text and the duration are read into the views before
     * the presenter receives its view and onStart.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setViews()
        presenter.apply {
            view = this@VideoRecordingFragment
            onStart()
        }
    }

    // Runs on every start, so returning from app settings checks the permissions again.
    override fun onStart() {
        super.onStart()
        checkPermissionBeforeStartCamera()
    }

    /**
     * Detaches the listener before super. requireView() still returns the view here, and a late
     * onVideoTaken cannot reach a presenter whose view is gone. The countdown stops with the view.
     */
    override fun onDestroyView() {
        requireView().findViewById<CameraView>(R.id.camera_video_recording)
            .removeCameraListener(cameraListener)
        if (::timer.isInitialized) {
            timer.cancel()
        }
        super.onDestroyView()
    }

    /**
     * The go-to-settings click handler exists only while the permission overlay is visible; hiding
     * the overlay also clears the handler.
     */
    override fun changeCameraPermissionLayoutVisibility(visibility: Boolean) {
        if (visibility) {
            requireView().findViewById<ConstraintLayout>(R.id.clCameraPermission).show()
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings).setOnClickListener {
                presenter.onClickToGoSettings()
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.clCameraPermission).gone()
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings)
                .setOnClickListener(null)
        }
    }

    /**
     * Opens this app's details page in system settings, using the hosting activity's package name.
     */
    override fun openAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", activity!!.packageName, null)
        startActivity(intent)
    }

    /**
     * Starts a snapshot recording only when none is running, so a repeated call cannot start a
     * second one. Each recording targets the same path, filesDir/VIDEO_NAME.
     */
    override fun takeVideo() {
        if (!requireView().findViewById<CameraView>(R.id.camera_video_recording).isTakingVideo()){
            requireView().findViewById<CameraView>(R.id.camera_video_recording)
                .takeVideoSnapshot(File(context!!.filesDir, VIDEO_NAME))
        }
    }

    /**
     * Stops only a running recording. The resulting file arrives later through
     * cameraListener.onVideoTaken.
     */
    override fun stopVideo() {
        if (requireView().findViewById<CameraView>(R.id.camera_video_recording).isTakingVideo()){
            requireView().findViewById<CameraView>(R.id.camera_video_recording).stopVideo()
        }
    }

    override fun blink() {
        requireView().findViewById<BlinkView>(R.id.blinkView).blink()
    }

    /**
     * A grant configures the camera and a denial is handed to the presenter. Both outcomes remove
     * the request fragment.
     */
    override fun permissionGranted(permissionName: String) {
        initCamera()
        removePermissionFragment()
    }

    override fun permissionDenied(messageDenied: String?) {
        presenter.permissionDenied()
        removePermissionFragment()
    }

    private fun setViews() {
        requireView().findViewById<AppCompatTextView>(R.id.tvReadableText).text =
            presenter.getReadableText()
        // The presenter supplies seconds, so for example 15 becomes 15000 ms for the button limit
        // and the timer.
        duration = presenter.getDuration() * 1000
        requireView().findViewById<RecordButton>(R.id.btnCapture).setMaxMilliSecond(duration)
        requireView().findViewById<RecordButton>(R.id.btnCapture).setRecordListener(object :
            OnRecordListener {
            override fun onRecordStart() {
                Log.e(TAG, "onRecordStart: ")
            }

            override fun onRecord() {Log.e(TAG, "onRecord: ")
            }

            override fun onRecordCancel() {
                Log.e(TAG, "onRecordCancel: ")
            }

            // When the button reaches its maximum time, isRecording is still true, so this call
            // goes down the stop branch of startPauseVideo.
            override fun onRecordFinish() {
                Log.e(TAG, "onRecordFinish: ")
                startPauseVideo()
            }
        })
    }

    /**
     * On ACTION_DOWN the recording is toggled, then the event is still passed to the view's own
     * onTouchEvent so RecordButton keeps its own handling. The listener returns true if the view
     * is null.
     */
    private fun setListeners() =
        presenter.apply {
            requireView().findViewById<RecordButton>(R.id.btnCapture)
                .setOnTouchListener { v, event ->
                    if (event?.action == MotionEvent.ACTION_DOWN) {
                        startPauseVideo()

                    }
                    v?.onTouchEvent(event) ?: true
                }
        }

    /**
     * Switches to the finished state: it swaps the record button for the done button and shows the
     * well-done text. The done click clears isRecording and asks the presenter for the preview. It
     * then stops the countdown and notifies the presenter.
     */
    private fun stoppedVideoRecording() {
        if (requireView().findViewById<RecordButton>(R.id.btnCapture) != null) {
            requireView().findViewById<RecordButton>(R.id.btnCapture).gone()
            requireView().findViewById<AppCompatImageButton>(R.id.btnVideoRecorded).show()
            requireView().findViewById<TextView>(R.id.progress_text).text =
                getString(R.string.wellDone)
            requireView().findViewById<AppCompatImageButton>(R.id.btnVideoRecorded)
                .setOnClickListener {
                    isRecording = false
                    presenter.showPreview()
                }
            timer.cancel()
            presenter.onStopVideo()
        }
    }

    /**
     * A single instance, so the removeCameraListener calls in initCamera and onDestroyView match
     * the listener that was added.
     */
    private val cameraListener: CameraListener = object : CameraListener() {

        override fun onVideoTaken(result: VideoResult) {
            Log.e(TAG, "onVideoTaken")
            presenter.onVideoTaken(result.file)
        }
    }

    /**
     * Camera permission is checked first, and audio is checked only once the camera is granted. At
     * most one request fragment is added per check.
     */
    private fun checkPermissionBeforeStartCamera() {
        when {
            checkIsNeedToShowCameraPermission() -> startPermissionFragment(Manifest.permission.CAMERA)

            checkIsNeedToRecordAudioPermission() -> startPermissionFragment(Manifest.permission.RECORD_AUDIO)

            else -> {
                initCamera()
            }
        }
    }

    private fun initCamera() {
        changeCameraPermissionLayoutVisibility(false)
        // The lifecycle owner ties opening and closing the camera to the fragment's view
        // lifecycle.
        requireView().findViewById<CameraView>(R.id.camera_video_recording).apply {
            setLifecycleOwner(viewLifecycleOwner)
            // Each start sets the camera up again; the listener is registered once.
            removeCameraListener(cameraListener)
            addCameraListener(cameraListener)
            audio = Audio.ON
            engine = Engine.CAMERA2
            facing = Facing.FRONT
            mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
            mode = Mode.VIDEO
            // CameraView's takeVideoSnapshot, used by takeVideo, records from the GL surface
            // preview chosen here.
            preview = Preview.GL_SURFACE
            setUseDeviceOrientation(false)
            hdr = Hdr.ON
        }
        // setOnTouchListener replaces any earlier listener, so repeated initCamera calls leave one
        // touch handler.
        setListeners()
    }

    /**
     * Toggles recording on each call. The first call starts capture and the countdown; the next
     * call stops it. The touch listener and the button's onRecordFinish both call this, so
     * isRecording is the only thing that tells start from stop.
     */
    private fun startPauseVideo() {
        if (isRecording) {
            isRecording = false
            stoppedVideoRecording()
        } else {
            isRecording = true
            presenter.onCaptureClicked()
            requireView().findViewById<ConstraintLayout>(R.id.video_recording_tutorial_layout).gone()
            startTimer()
        }
    }

    /**
     * True when the camera permission is not yet granted.
     */
    private fun checkIsNeedToShowCameraPermission() =
        ActivityCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        ) != PackageManager.PERMISSION_GRANTED

    /**
     * True when the record-audio permission is not yet granted.
     */
    private fun checkIsNeedToRecordAudioPermission() =
        ActivityCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.RECORD_AUDIO
        ) != PackageManager.PERMISSION_GRANTED

    /**
     * Passes the permission name under the key "PERMISSION NAME" and sets this fragment as
     * listener. It adds the request fragment to the fragment_permission container under the tag
     * that removePermissionFragment searches for.
     */
    private fun startPermissionFragment(permission: String) {
        with(PermissionRequestFragment()) {
            mListener = this@VideoRecordingFragment
            val bundle = Bundle()
            bundle.putString("PERMISSION NAME", permission)
            arguments = bundle

            this@VideoRecordingFragment.fragmentManager!!.beginTransaction()
                .add(R.id.fragment_permission, this, PermissionRequestFragment.TAG)
                .commit()
        }
    }

    /**
     * Looks up the request fragment by tag. An IllegalStateException from building or committing
     * the removal is logged rather than thrown.
     */
    private fun removePermissionFragment() {
        val fragment =
            fragmentManager!!.findFragmentByTag(PermissionRequestFragment.TAG)
        try {
            fragmentManager!!.beginTransaction().remove(fragment!!).commit()

        } catch (e: IllegalStateException) {
            Log.e(TAG, e.toString())
        }

    }

    /**
     * Keeps the schema. Only light themes also store the primary color in the inherited
     * mPrimaryColorHex.
     */
    override fun setDesignColorSchema(design: DesignColorSchema) {
        if (design.isLightTheme) {
            mPrimaryColorHex = design.primaryColorHex
            Color.parseColor(mPrimaryColorHex)
        }
        designColorSchema = design
    }

    private fun startTimer() {
        // Cancels any earlier countdown so that two timers never write the time text at once.
        if (::timer.isInitialized) {
            timer.cancel()
        }
        // A tick comes every 1000 ms from duration down toward zero. For example, with 125000 ms
        // left, 125 is over 60, so minutes = 2 and seconds = 125 % 60 = 5, which shows "02:05".
        // With 60000 ms left it shows "01:00", with 45000 ms "00:45".
        timer = object : CountDownTimer(duration.toLong(), 1000) {

            override fun onTick(millisUntilFinished: Long) {
                var minutesCount = 0
                var secondsCount = 0
                if (millisUntilFinished / 1000 >= 60) {
                    minutesCount = (millisUntilFinished / 1000 / 60).toInt()
                }
                secondsCount = (millisUntilFinished / 1000 % 60).toInt()

                var time = ""
                time += if (minutesCount < 10) {
                    "0$minutesCount:"
                } else {
                    "$minutesCount:"
                }
                time += if (secondsCount < 10) {
                    "0$secondsCount"
                } else {
                    "$secondsCount"
                }
                // Writes the time only while recording and before the done button shows, so a late
                // tick cannot overwrite the well-done text.
                if (requireView().findViewById<AppCompatImageButton>(R.id.btnVideoRecorded) != null) {
                    if (!requireView().findViewById<AppCompatImageButton>(R.id.btnVideoRecorded)
                            .isVisible() && isRecording
                    ) {
                        requireView().findViewById<TextView>(R.id.progress_text).text = time
                    }
                }
            }

            override fun onFinish() {
            }
        }
        timer.start()
    }

    companion object {
        val TAG: String = VideoRecordingFragment::class.java.simpleName
        /**
         * Name of the video file placed in the app's private filesDir.
         */
        const val VIDEO_NAME = "video.mp4"

    }
}
