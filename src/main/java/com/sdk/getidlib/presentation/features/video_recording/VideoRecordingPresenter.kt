/*
 * Runs the video recording screen: on start it shows a back toolbar with the recording title and
 * applies the design colors. A finished recording arrives through onVideoTaken. It keeps the file
 * in this presenter and saves it to the repository that the preview screen reads. Text and
 * duration go straight through from the repository. The step ends through the base presenter's
 * onClickAgree.
 */
package com.sdk.getidlib.presentation.features.video_recording

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

import java.io.File

class VideoRecordingPresenter(
    private val repository: VideoRecordingRepository
) : BasePresenterImpl<VideoRecordingContract.View>(), VideoRecordingContract.Presenter {

    override lateinit var view: VideoRecordingContract.View
    override var flowScreen: String? = null
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = null

    init {
        flowScreen = Screens.VideoRecording.screenKey
        eventScreenName = "video_recording"
    }

    /**
     * Set only by onVideoTaken and never cleared here; showPreview treats a non-null value as
     * proof that a video was taken.
     */
    private var videoRecorded: File? = null


    override fun onStart() {
        super.onStart()
        view.changeToolbarMode(ActionBarMode.BACK)
        view.changeTitleToolbar(Screens.VideoRecording.title)
        setDesignColorSchema()
    }


    override fun onVideoTaken(file: File) {
        videoRecorded = file
        repository.saveVideo(file)
    }

    override fun permissionDenied() {
        view.changeCameraPermissionLayoutVisibility(true)
    }

    /**
     * Opens the app settings first, then leaves this screen through exit.
     */
    override fun onClickToGoSettings() {
        view.openAppSettings()
        exit()
    }

    /**
     * Asks the view to stop recording first and only then to start a new one.
     */
    override fun onCaptureClicked() {
        view.stopVideo()
        view.takeVideo()
    }

    override fun showPreview() {
        // Does nothing until onVideoTaken has run on this presenter.
        if (videoRecorded != null) onClickAgree()
    }

    override fun getReadableText(): String {
        return repository.getReadableText()
    }

    override fun getDuration(): Int {
        return repository.getDuration()
    }

    override fun finishVideoRecordingStep() {
        onClickAgree()
    }

    override fun onStopVideo() {
        view.stopVideo()
    }

    companion object {
        private val TAG = VideoRecordingPresenter::class.java.simpleName
    }

}
