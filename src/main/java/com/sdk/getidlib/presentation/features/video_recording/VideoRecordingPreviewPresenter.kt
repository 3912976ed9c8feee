/*
 * Runs the preview screen for the recorded video. It shares VideoRecordingRepository with the
 * recording screen. On start it sets a back toolbar and shows the stored video if the repository
 * has one. Retake clears the stored video and goes back. Use shows the finish screen, and
 * finishing hands off to onClickAgree.
 */
package com.sdk.getidlib.presentation.features.video_recording

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

class VideoRecordingPreviewPresenter(
    private val repository: VideoRecordingRepository
) : BasePresenterImpl<VideoRecordingPreviewContract.View>(), VideoRecordingPreviewContract.Presenter {

    override lateinit var view: VideoRecordingPreviewContract.View
    override var flowScreen: String? = null
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = null

    init {
        flowScreen = Screens.VideoRecordingPreview.screenKey
        eventScreenName = "video_recording"
    }

    override fun onStart() {
        super.onStart()
        view.changeToolbarMode(ActionBarMode.BACK)
        view.changeTitleToolbar(Screens.VideoRecording.title)

        // When getVideo returns null, showPreview is never called and the view shows no video.
        repository.getVideo()?.let { video ->
            view.showPreview(video)
        }

        setDesignColorSchema()
    }

    override fun onRetakeClicked() {
        // The stored file is cleared before going back, so this screen shows nothing on its next
        // start until a new video is saved.
        repository.saveVideo(null)
        onBackPressed()
    }

    override fun onUseVideoClicked() {
        view.showVideoRecordingFinishScreen()
    }

    override fun finishVideoRecordingStep() {
        onClickAgree()
    }

    companion object {
        private val TAG = VideoRecordingPresenter::class.java.simpleName
    }

}
