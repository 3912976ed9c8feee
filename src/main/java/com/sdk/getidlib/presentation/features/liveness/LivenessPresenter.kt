/*
 * Runs the liveness check screen. Confirming the intro dialog passes this presenter to the
 * repository as listener and starts detection. The repository then calls back through startTask,
 * taskComplete, warning, failure and success, which switch the view's command, warning and status
 * dialogs. Clicking the error or warning dialog requests a new task, and the OK dialog moves on in
 * the flow.
 */
package com.sdk.getidlib.presentation.features.liveness

import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.liveness.LivenessRepository
import com.sdk.getidlib.model.entity.liveness.FaceActionEnum
import com.sdk.getidlib.model.entity.liveness.LivenessResponse
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LivenessPresenter(
        private val repository: LivenessRepository,
) : BasePresenterImpl<LivenessContract.View>(),

    LivenessContract.Presenter,
    EventsListener,
    DetectListener
{

    override lateinit var view: LivenessContract.View
    override var flowScreen: String? = Screens.LivenessCheck.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "liveness"
    // True only between startTask and taskComplete or stopSendingFrames; while false, sendFrame
    // drops frames.
    private var isNeedToWaiting = false

    override fun onStart() {
        super.onStart()
        view.changeToolbarMode(ActionBarMode.BACK)
        changeToolbarTitle()
    }

    override fun onStop() {
        // The repository is released on every stop, and onStart does not re-initialize it;
        // detection restarts only through onClickStatusInfoDialog.
        repository.dispose()
        super.onStop()
    }

    override fun permissionDenied() {
        view.changeCameraPermissionLayoutVisibility(true)
    }

    override fun onClickToGoSettings() {
        view.openAppSettings()
        // The screen is left right after settings open, rather than waiting for the permission to
        // change.
        exit()
    }

    override fun startRecognize() {
        view.showLivenessInfoDialog()
    }

    override fun onClickStatusInfoDialog() {
        // The detect listener is registered before init, so the repository has its callback target
        // when detection starts.
        setupDetectListener()
        repository.init(this)
    }

    private fun setupDetectListener() {
        repository.setupDetectListener(this)
    }

    override fun onClickStatusOkDialog() {
        val activeFlows = flowRepository.activeFlows

        // Gives 0 when the liveness step is first and -1 when it is absent. In any other case the
        // presenter goes back and drops the liveness entries before agreeing. For example, flows
        // [Document, LivenessCheck] give index 1, which becomes [Document].
        val checkIndex = activeFlows.indexOfFirst { it.name == Screens.LivenessCheck.screenKey }
        if (checkIndex != 0) {
            this.onBackPressed()
            flowRepository.onUpdateFlows(activeFlows.filter { it.name != Screens.LivenessCheck.screenKey })
        }
        this.onClickAgree()
    }

    override fun onClickStatusErrorDialog() { giveTask() }

    override fun onClickStatusWarningDialog() { giveTask() }

    override fun sendFrame(data: ByteArray) {
        if (isNeedToWaiting){
            repository.sendFrame(data)
        }
    }

    override fun recognized() {
        view.showLivenessCommandGood()
    }

    private fun changeToolbarTitle() {
        view.changeTitleToolbar(getStringRes(R.string.screen_title_liveness_check))
    }

    override fun startTask(task: String?) {
        isNeedToWaiting = true
        view.hideLivenessWarning()
        // Any unmatched task value, including null, falls back to the smile command.
        when (task) {
            FaceActionEnum.TURN_LEFT.action -> view.showLivenessCommandTurnLeft()
            FaceActionEnum.TURN_RIGHT.action -> view.showLivenessCommandTurnRight()
            FaceActionEnum.SMILE.action -> view.showLivenessCommandSmile()
            FaceActionEnum.CLOSE_EYES.action -> view.showLivenessCommandCloseEyes()
            else -> {
                view.showLivenessCommandSmile()
            }
        }
    }

    override fun taskComplete() {
        isNeedToWaiting = false
        view.showLivenessCommandGood()
    }

    override fun stopSendingFrames() {
        isNeedToWaiting = false
    }

    override fun failure(error: String) {
        view.hideLivenessCommandDialog()
        // Both slowConnection and serviceError show the no-connection text, and unknown codes get
        // the generic instruction text.
        when (error) {
            "noFace" -> view.showLivenessCheckStatusError(getStringRes(R.string.please_stay_in_frame_error))
            "multipleFaces" -> view.showLivenessCheckStatusError(getStringRes(R.string.please_be_alone_in_frame_error))
            "timeout" -> view.showLivenessCheckStatusError(getStringRes(R.string.time_is_out) + getStringRes(R.string.please_do_exactly_as_instructed))
            "slowConnection" -> view.showLivenessCheckStatusError(getStringRes(R.string.no_internet_connection))
            "tooManyWarnings" -> view.showLivenessCheckStatusError(getStringRes(R.string.please_do_exactly_as_instructed))
            "serviceError" -> view.showLivenessCheckStatusError(getStringRes(R.string.no_internet_connection))
            else -> view.showLivenessCheckStatusError(getStringRes(R.string.please_do_exactly_as_instructed))
        }
    }

    override fun warning(warning: LivenessResponse.LivenessWarning) {
        view.hideLivenessCommandDialog()
        // Both timeout and sessionError share one message, and any other type shows the
        // no-connection text.
        when (warning.warningType) {
            "timeout" -> view.showLivenessWarning(getStringRes(R.string.time_is_out) + getStringRes(R.string.please_do_exactly_as_instructed))
            "sessionError" -> view.showLivenessWarning(getStringRes(R.string.time_is_out) + getStringRes(R.string.please_do_exactly_as_instructed))
            "otherAction" -> view.showLivenessWarningOtherAction(warning.otherAction!!.detected, warning.otherAction!!.task)
            else -> view.showLivenessWarning(getStringRes(R.string.no_internet_connection))
        }
    }

    override fun success() {
        view.hideLivenessCommandDialog()
        view.showLivenessCheckStatusOk()
    }

    private fun giveTask() {
        // Asks the repository for the next task 600 ms later on the main dispatcher, so the click
        // handler returns at once.
        GlobalScope.launch(Dispatchers.Main) {
            delay(600)
            repository.giveTask()
        }
    }

    override fun showFatalErrorScreen() { view.showFatalErrorScreen() }
}
