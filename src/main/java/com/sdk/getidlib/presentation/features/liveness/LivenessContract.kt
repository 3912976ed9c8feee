/*
 * Pairs the liveness screen's view with its presenter. The view shows the camera permission
 * layout, the task commands, the warnings and the status dialogs. The presenter reacts to
 * permission results, dialog clicks and camera frames, and drives what the view shows.
 */
package com.sdk.getidlib.presentation.features.liveness

import com.sdk.getidlib.presentation.global.BaseContract

interface LivenessContract {

    interface View : BaseContract.View {
        fun changeCameraPermissionLayoutVisibility(visibility: Boolean)
        fun openAppSettings()

        fun showLivenessInfoDialog()

        fun showLivenessCheckStatusOk()
        fun showLivenessCheckStatusError(text: String)

        fun showLivenessCommandGood()
        fun showLivenessCommandSmile()
        fun showLivenessCommandCloseEyes()
        fun showLivenessCommandTurnLeft()
        fun showLivenessCommandTurnRight()
        fun hideLivenessCommandDialog()

        fun showLivenessWarning(text: String)
        fun hideLivenessWarning()
        fun showLivenessWarningOtherAction(detected: String, task: String)

        fun showFatalErrorScreen()

    }

    interface Presenter : BaseContract.Presenter<View> {

        fun permissionDenied()
        fun onClickToGoSettings()

        fun startRecognize()

        fun onClickStatusInfoDialog()
        fun onClickStatusOkDialog()
        fun onClickStatusErrorDialog()
        fun onClickStatusWarningDialog()

        /**
         * Receives raw camera frame bytes; the presenter forwards them only while a task is
         * running.
         */
        fun sendFrame(data: ByteArray)

    }

}
