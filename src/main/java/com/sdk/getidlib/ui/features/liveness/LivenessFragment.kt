/*
 * Runs the liveness check screen: it shows a front-camera preview and overlays the command, status
 * and info dialogs that the presenter asks for. onActivityCreated wires the OK button, attaches
 * the fragment to the presenter as its view and calls the presenter's onStart. Then each onStart
 * checks the camera permission: if it is missing, a PermissionRequestFragment is added, otherwise
 * the camera is configured and the presenter's startRecognize is called. The presenter drives the
 * screen through the View methods, and most of them post their work with runOnUiThread so they can
 * be called off the main thread.
 */
package com.sdk.getidlib.ui.features.liveness

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.otaliastudios.cameraview.CameraView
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
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.liveness.LivenessContract
import com.sdk.getidlib.ui.global.BaseFragment

/**
 * Implements PermissionRequestFragment.Listener so that the added permission fragment reports its
 * result back through permissionGranted or permissionDenied.
 */
class LivenessFragment : BaseFragment<LivenessContract.Presenter>(),
    LivenessContract.View,
    PermissionRequestFragment.Listener {

    companion object {
        /**
         * Used as the log tag when removing the permission fragment fails.
         */
        val TAG: String = LivenessFragment::class.java.simpleName
    }

    override val layoutRes: Int = R.layout.fragment_liveness

    /**
     * Resolved on first access, so GetIDFactory.di must already be set by then, or the !! throws a
     * NullPointerException.
     */
    override val presenter: LivenessContract.Presenter by lazy {
        GetIDFactory.di!!.presentation.livenessCheck()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setViews()
        // The view is assigned before the presenter's onStart, so any callback made during that
        // call already has this fragment to draw on.
        presenter.apply {
            view = this@LivenessFragment
            onStart()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so a user who returns from the settings screen with the permission
        // now granted goes straight to initCamera.
        checkPermissionBeforeStartCamera()
    }

    /**
     * The listener is attached only while the permission layout is shown and is set to null when
     * it is gone, so the settings link works only while visible.
     */
    override fun changeCameraPermissionLayoutVisibility(visibility: Boolean) {
        if (visibility) {
            requireView().findViewById<ConstraintLayout>(R.id.clCameraPermission).show()
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings).setOnClickListener {
                presenter.onClickToGoSettings()
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.clCameraPermission).gone()
            requireView().findViewById<AppCompatTextView>(R.id.tvGoToSettings).setOnClickListener(
                null
            )
        }
    }

    override fun openAppSettings() {
        val intent = Intent()
        // Opens the system details page for this app's own package, where the user can grant the
        // camera permission by hand.
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", requireActivity().packageName, null)
        startActivity(intent)
    }

    override fun showLivenessInfoDialog() {
        // The info dialog appears only when neither the status dialog nor the command dialog is
        // visible, so it never stacks on top of them. Unlike the other methods it does not post to
        // the UI thread, so it must be called on the main thread.
        if (requireView().findViewById<FrameLayout>(R.id.frameLivenessCheckStatusDialog).visibility != View.VISIBLE &&
            requireView().findViewById<FrameLayout>(R.id.frameLivenessCommandDialog).visibility != View.VISIBLE
        ) {
            requireView().findViewById<FrameLayout>(R.id.frameLivenessInfoDialog).show()
            requireView().findViewById<AppCompatImageView>(R.id.ivInfoDialogAccept).setOnClickListener(LivenessInfoClickListener(this))
        }
    }

    override fun showLivenessCheckStatusOk() {
        // The OK, error and warning dialogs share one status frame and differ only in icon, texts,
        // button label and which presenter callback the button calls.
        showLivenessStatusDialog(
            image = R.drawable.ic_done_green,
            title = getString(R.string.liveness_done),
            description = getString(R.string.liveness_thank_you),
            buttonTitle = R.string.finish,
            onClick = {
                presenter.onClickStatusOkDialog()
            })
    }

    override fun showLivenessCheckStatusError(text: String) {
        showLivenessStatusDialog(
            image = R.drawable.ic_error_icon,
            title = getString(R.string.liveness_error),
            description = text,
            buttonTitle = R.string.got_it,
            onClick = {
                presenter.onClickStatusErrorDialog()
            })
    }

    override fun showLivenessWarning(text: String) {
        showLivenessStatusDialog(
            image = R.drawable.ic_warning,
            title = getString(R.string.warning),
            description = text,
            buttonTitle = R.string.got_it,
            onClick = {
                presenter.onClickStatusWarningDialog()
            })
    }

    override fun showLivenessWarningOtherAction(detected: String, task: String) {
        // Builds two lines of text, the detected action followed by the required one. Each raw
        // action key is mapped to a localized label through getActionLabel.
        val fullDescription = getString(R.string.please_do_exactly_as_instructed)
            .plus("\n ")
            .plus(getString(R.string.action_was_detected))
            .plus(getActionLabel(detected))
            .plus("\n ")
            .plus(getString(R.string.had_to_be_done))
            .plus(getActionLabel(task))
        // Going through showLivenessWarning means the button calls onClickStatusWarningDialog. For
        // example, with detected "smile" and task "turnLeft" the last two lines end with the smile
        // and turn_left_short labels.
        showLivenessWarning(fullDescription)
    }

    private fun getActionLabel(task: String): String {
        // Keys that are not listed fall through unchanged, so an unknown key such as "nod" is
        // shown as the raw text "nod".
        return when (task) {
            "turnRight" -> getString(R.string.turn_right_short)
            "turnLeft" -> getString(R.string.turn_left_short)
            "smile" -> getString(R.string.smile)
            "closeEyes" -> getString(R.string.close_eyes_short)
            "tiltRight" -> getString(R.string.tilt_right)
            "tiltLeft" -> getString(R.string.tilt_left)
            else -> task
        }
    }

    override fun showFatalErrorScreen() {
        // A refused handshake reports this from the websocket thread.
        requireActivity().runOnUiThread {
            requireView().findViewById<ConstraintLayout>(R.id.clLivenessError).show()
        }
    }

    private fun showLivenessStatusDialog(
        @DrawableRes image: Int,
        title: String,
        description: String,
        @StringRes buttonTitle: Int,
        onClick: () -> Unit
    ) {
        // Every call overwrites the icon, texts and click listener of the single shared frame, so
        // only the most recently shown dialog's callback stays attached.
        requireActivity().runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLivenessCheckStatusDialog)?.show()
            requireView().findViewById<AppCompatImageView>(R.id.ivStatusDialogImage).setImageResource(image)
            requireView().findViewById<AppCompatTextView>(R.id.tvStatusDialogTitle).text = title
            requireView().findViewById<AppCompatTextView>(R.id.tvStatusDialogDescription).text = description
            requireView().findViewById<AppCompatTextView>(R.id.tvStatusDialogButton).apply {
                setText(buttonTitle)
                setOnClickListener { onClick() }
            }
        }
    }

    /**
     * Marks a step as passed: it swaps in the active circle icon, shows one of four praise strings
     * picked at random, and vibrates for 150 ms.
     */
    override fun showLivenessCommandGood() {
        requireActivity().runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLivenessCommandDialog)?.show()
            requireView().findViewById<AppCompatImageView>(R.id.ivCommand)
                .setImageResource(R.drawable.ic_cb_main_circle_active)
            val doneStrings = arrayOf<String>(
                getString(R.string.good),
                getString(R.string.nice),
                getString(R.string.excellent),
                getString(R.string.almost_done)
            )
            requireView().findViewById<AppCompatTextView>(R.id.tvCommand)
                .setText(doneStrings.random())
            // VibrationEffect exists only from API 26, so older devices fall back to the
            // deprecated vibrate(long) call with the same 150 ms duration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                val vibrator = requireContext().getSystemService(
                    AppCompatActivity.VIBRATOR_SERVICE
                ) as Vibrator
                vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = requireContext().getSystemService(
                    AppCompatActivity.VIBRATOR_SERVICE
                ) as Vibrator
                vibrator.vibrate(150)
            }
        }
    }

    /**
     * Shared by the four command methods. Resetting the icon to the face drawing clears the active
     * circle left behind by showLivenessCommandGood.
     */
    private fun updateLivenessCommand(@StringRes text: Int) {
        requireActivity().runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLivenessCommandDialog)?.show()
            requireView().findViewById<AppCompatImageView>(R.id.ivCommand)
                .setImageResource(R.drawable.ic_face_simplified)
            requireView().findViewById<AppCompatTextView>(R.id.tvCommand).setText(text)
        }
    }

    override fun showLivenessCommandSmile() {
        updateLivenessCommand(R.string.smile)
    }

    override fun showLivenessCommandCloseEyes() {
        updateLivenessCommand(R.string.close_eyes)
    }

    override fun showLivenessCommandTurnRight() {
        updateLivenessCommand(R.string.turn_right)
    }

    override fun showLivenessCommandTurnLeft() {
        updateLivenessCommand(R.string.turn_left)
    }

    override fun hideLivenessCommandDialog() {
        requireActivity().runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLivenessCommandDialog)?.hide()
        }
    }

    override fun hideLivenessWarning() {
        requireActivity().runOnUiThread {
            // Hides the shared status frame, so the OK and error content disappears too if either
            // is the one being shown.
            requireView().findViewById<FrameLayout>(R.id.frameLivenessCheckStatusDialog)?.gone()
        }
    }

    /**
     * The lint check is suppressed because this callback runs only after the permission fragment
     * reports that the camera permission was granted.
     */
    @SuppressLint("MissingPermission")
    override fun permissionGranted(permissionName: String) {
        // The camera starts before the permission fragment is removed, and that removal runs on
        // both the granted path and the denied path.
        initCamera()
        removePermissionFragment()
    }

    override fun permissionDenied(messageDenied: String?) {
        presenter.permissionDenied()
        removePermissionFragment()
    }

//    PRIVATE METHODS

    private fun setViews() {
        // Finishing the hosting activity ends the whole liveness flow, not just this fragment.
        requireView().findViewById<AppCompatImageView>(R.id.ivOk).setOnClickListener {
            requireActivity().finish()
        }
    }

    private fun checkPermissionBeforeStartCamera() {
        // A missing permission sends control through the permission fragment, which later calls
        // back permissionGranted to reach initCamera. A granted permission starts the camera at
        // once.
        if (checkIsNeedToShowCameraPermission()) {
            startPermissionFragment(Manifest.permission.CAMERA)
        } else {
            initCamera()
        }
    }

    private fun initCamera() {
        // Hides the permission layout first, in case an earlier denial left it shown.
        changeCameraPermissionLayoutVisibility(false)
        @Suppress("DEPRECATION")
        requireView().findViewById<CameraView>(R.id.camera).let {
            // Binding to the view's lifecycle lets the CameraView open and close itself with the
            // fragment's view.
            it.setLifecycleOwner(viewLifecycleOwner)
            it.audio = Audio.OFF
            it.engine = Engine.CAMERA2
            // The front camera faces the user. Audio is off and picture mode is used, because only
            // frames for face checks are needed here.
            it.facing = Facing.FRONT
            it.useDeviceOrientation = false
            // A tap on the preview triggers autofocus.
            it.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
            it.mode = Mode.PICTURE
            it.preview = Preview.GL_SURFACE
            it.hdr = Hdr.ON
        }
        // Recognition starts only after the CameraView has been configured.
        presenter.startRecognize()
    }

    private fun checkIsNeedToShowCameraPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        ) != PackageManager.PERMISSION_GRANTED
    }

    private fun startPermissionFragment(permissionName: String) {
        val fragment = PermissionRequestFragment()
        // Setting mListener is what routes the permission result back into this fragment's
        // Listener methods.
        fragment.mListener = this
        val arguments = Bundle()
        // The permission name is passed in the arguments under the literal key "PERMISSION NAME".
        arguments.putString(
            "PERMISSION NAME",
            permissionName
        )
        fragment.arguments = arguments
        // The fragment is added into the fragment_permission container under
        // PermissionRequestFragment.TAG, which is how removePermissionFragment finds it again.
        requireFragmentManager().beginTransaction()
            .add(R.id.fragment_permission, fragment, PermissionRequestFragment.TAG).commit()
    }

    private fun removePermissionFragment(): Int? {
        val fragmentManager = requireFragmentManager()
        val fragment =
            fragmentManager.findFragmentByTag(PermissionRequestFragment.TAG)

        // Returns null when no permission fragment is attached, for example when the permission
        // was already granted.
        if (fragment == null) return null

        // On success, the result is the commit id. If commit throws IllegalStateException, the try
        // expression yields Log.e's Int return value instead, so a non-null result does not prove
        // that the removal happened.
        return try {
            requireFragmentManager().beginTransaction().remove(fragment).commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, e.toString())
        }
    }
}
