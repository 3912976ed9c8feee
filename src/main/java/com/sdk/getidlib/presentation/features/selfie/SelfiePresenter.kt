/*
 * Runs the selfie screen. A captured bitmap is written to app storage and sent to the repository's
 * selfie check. It is kept, stored and previewed as the current selfie only when a 2xx answer
 * reports a face. The held bitmap imageSelfie is shared by capture, preview, retake and video
 * handling, and retake clears it along with the stored media. A timer-driven video path trims the
 * recorded file to the configured number of seconds and stores it next to the photo.
 */
package com.sdk.getidlib.presentation.features.selfie

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.PhotoEnum
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.app.utils.FileEncodeUtils
import com.sdk.getidlib.app.utils.TrimVideoListener
import com.sdk.getidlib.app.utils.VideoTrimUtils
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.presentation.global.handleRequest
import com.sdk.getidlib.presentation.global.startCoroutineTimer
import com.sdk.getidlib.ui.common.ActionBarMode

import java.io.File

import kotlinx.coroutines.Job

class SelfiePresenter(
        private val repository: PhotoRepository
) : BasePresenterImpl<SelfieContract.View>(), SelfieContract.Presenter {

    companion object {
        private val TAG = SelfiePresenter::class.java.simpleName

        /**
         * Passed with 0 to startCoroutineTimer in startRecordJob; when the timer fires, the view
         * stops the running video and starts another.
         */
        private const val MAX_VIDEO_DURATION_MS = 20_000L
    }

    override lateinit var view: SelfieContract.View

    override var flowScreen: String? = Screens.Selfie.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "selfie"

    private var imageSelfie: Bitmap?
    private var selfieVideoDurationSec: Int
    private var timerVideoDurationJob: Job? = null

    init {
        // Starts from the repository's stored selfie file so that a reopened screen can show an
        // earlier accepted photo; onStart previews it only when decoding produced a bitmap.
        imageSelfie = BitmapFactory.decodeFile(repository.getSelfieMediaPic()?.path)

        // A fallback that holds until onStart reads the configured duration from the repository;
        // onVideoTaken uses it as the trim limit in seconds.
        selfieVideoDurationSec = 3
    }

    override fun onStart() {
        super.onStart()

        view.changeToolbarMode(ActionBarMode.BACK)
        changeToolbarTitle()
        setDesignColorSchema()

        if (imageSelfie != null) {
            showPreview(imageSelfie!!)
        }

        selfieVideoDurationSec = repository.getSelfieVideoDuration()
    }

    override fun onPause() {
        // The timer is started again only through onCameraOpened or onRetakeClicked, never by
        // onStart.
        timerVideoDurationJob?.cancel()
    }

    override fun onCameraOpened() {
        checkIsNeedToRecordVideo()
    }

    override fun onPictureTaken(image: Bitmap?, context: Context) {
        if (image == null) return

        saveImage(image, context)
    }

    override fun onVideoTaken(file: File) {
        // A video is ignored until a selfie photo is held, because onTrimVideo previews
        // imageSelfie with a non-null assertion.
        if (imageSelfie == null) return

        VideoTrimUtils(
            context = view.getViewContext()!!,
            videoSecondsLimit = selfieVideoDurationSec,
            file = file,
            listener = getTrimVideoListener()
        )
    }


    override fun permissionDenied() {
        view.changeCameraPermissionLayoutVisibility(true)
    }

    override fun onClickToGoSettings() {
        view.openAppSettings()
        exit()
    }

    override fun onCaptureClicked() {
        // The loading state begun here ends in showPreview or at the end of the check callback in
        // saveImage.
        view.showLoading()
        view.takePicture()
        view.blink()
    }

    override fun onRetakeClicked() {
        // The held bitmap and the stored picture and video are cleared first, so a video arriving
        // later is dropped rather than attached to the discarded photo.
        cleanPreviouslyTakenImage()

        view.changePreviewVisibility(false)

        checkIsNeedToRecordVideo()
    }

    override fun onUsePhotoClicked() {
        view.changePreviewVisibility(false)

        onClickAgree()
    }

    private fun changeToolbarTitle() {
        view.changeTitleToolbar(getStringRes(R.string.screen_title_selfie_photo))
    }

    private fun checkIsNeedToRecordVideo() {
        if (isNeedToRecordVideo()) {
            startRecordJob()
        }
    }

    private fun startRecordJob() {
        // Keeps a single timer job; a second call while one is active only logs and returns.
        if (timerVideoDurationJob?.isActive == true) {
            Log.d(TAG, "timerVideoDurationJob isActive")
            return
        }

        timerVideoDurationJob = startCoroutineTimer(
            0,
            MAX_VIDEO_DURATION_MS
        ) {
            view.stopVideo()
            view.takeVideo()
        }
    }

    // Video recording is currently disabled; only a photo is taken.
    private fun isNeedToRecordVideo(): Boolean {
        return false
    }

    private fun saveImage(image: Bitmap, context: Context) {
        val imageFile: File = FileEncodeUtils().getImageFile(
            fileTitle = context.filesDir.absolutePath + "/" + PhotoEnum.SELFIE.name.toLowerCase(),
            image = image,
        )

        handleRequest(
            isProgressScreen = false,
            request = { repository.checkSelfie(imageFile) }
        ) { selfie ->
            view.showLoading()

            // A null response gives a null code, which falls outside the range, so only a 2xx
            // answer such as 200 or 204 is examined; any other code just hides the loading.
            if (selfie?.responseCode in 200..299) {
                // The photo is kept, and the stored one replaced, only when the check reports a
                // found face.
                if (selfie?.found!!) {
                    imageSelfie = image
                    repository.onUpdateSelfieMediaPic(imageFile)

                    showPreview(imageSelfie!!)
                } else {
                    // A 2xx answer without a face leaves the held and stored selfie unchanged.
                    view.showToast("No human on picture")
                }
            }

            view.hideLoading()
        }
    }

    /**
     * Used by onStart, saveImage and onTrimVideo; it also ends the loading state begun by
     * onCaptureClicked.
     */
    private fun showPreview(image: Bitmap) = view.apply {
        changePreviewVisibility(true)
        showPreviewPicture(image)
        view.hideLoading()
    }

    private fun cleanPreviouslyTakenImage() {
        imageSelfie = null

        repository.onUpdateSelfieMediaPic(null)
        repository.onUpdateSelfieMediaVideo(null)
    }

    /**
     * onCompleted and onNoNeedToTrimVideo both store the resulting file through onTrimVideo, while
     * cancel and failure only log and leave the stored video as it was.
     */
    private fun getTrimVideoListener() = object : TrimVideoListener {
        override fun onProgress(progress: Double) {
            Log.d(TAG, "onProgress = $progress")
        }

        override fun onCompleted(file: File) {
            Log.d(TAG, "onCompleted")
            onTrimVideo(file)
        }

        override fun onNoNeedToTrimVideo(file: File) {
            Log.d(TAG, "onNoNeedToTrimVideo")
            onTrimVideo(file)
        }

        override fun onCanceled() {
            Log.d(TAG, "onCanceled")
        }

        override fun onFailed(exception: Exception?) {
            Log.e(TAG, "onFailed()", exception)
        }
    }

    private fun onTrimVideo(file: File) {
        repository.onUpdateSelfieMediaVideo(file)

        showPreview(imageSelfie!!)

        Log.d(TAG, "onTrimedVideo")
    }
}
