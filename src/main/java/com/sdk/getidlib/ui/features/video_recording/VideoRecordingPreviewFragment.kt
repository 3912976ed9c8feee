/*
 * Plays back a recorded video file on a surface view and passes the user's choices (retake, use
 * the video, finish) to a presenter taken from the dependency container. The presenter is attached
 * and started once the activity exists, then calls back into showPreview,
 * showVideoRecordingFinishScreen and setDesignColorSchema. One nullable MediaPlayer is shared by
 * the preview, the finish screen, the back handling and the view teardown, and releaseMediaPlayer
 * sets it back to null. The back key either closes the finish overlay or releases the player and
 * leaves.
 */
package com.sdk.getidlib.ui.features.video_recording

import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.SurfaceHolder
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingPreviewContract
import com.sdk.getidlib.ui.global.BaseFragment
import kotlinx.android.synthetic.main.fragment_video_record_review.view.*
import java.io.File

class VideoRecordingPreviewFragment : BaseFragment<VideoRecordingPreviewContract.Presenter>(), VideoRecordingPreviewContract.View {
    override val layoutRes = R.layout.fragment_video_record_review
    override val presenter by lazy { GetIDFactory.di!!.presentation.videoRecordingPreview() }
    private var mediaPlayer: MediaPlayer? = null
    private lateinit var surfaceHolder: SurfaceHolder
    private var designColorSchema: DesignColorSchema? = null

    companion object{
        val TAG: String = VideoRecordingPreviewFragment::class.java.simpleName
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view must be set before onStart so that the presenter's callbacks reach this
        // fragment.
        presenter.view = this
        presenter.onStart()
        setViews()
    }

    /**
     * Builds a new player for the file on each call and prepares it synchronously. Any failure,
     * including a null file, is only logged, which leaves the preview empty.
     */
    override fun showPreview(videoRecorded: File?) {
        try{
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(videoRecorded!!.absolutePath)
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            surfaceHolder = requireView().ivPreviewVideo.holder
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL)
            requireView().ivPreviewVideo.invalidate()
            surfaceHolder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // Show the first frame until playback starts; a released player shows none.
                    mediaPlayer?.setDisplay(surfaceHolder)
                    mediaPlayer?.seekTo(1)
                }
                override fun surfaceDestroyed(holder: SurfaceHolder) {}
            })
            // prepare must finish before start() in the tap listener, and it does not depend on
            // whether surfaceCreated has fired yet.
            mediaPlayer!!.prepare()
            requireView().ivPreviewVideo.setOnClickListener {
                requireView().ivPlayVideo.gone()
                mediaPlayer!!.setDisplay(surfaceHolder)
                // Seeking to 1 ms on every tap restarts the video from the beginning, so a replay
                // after completion starts over rather than resuming.
                mediaPlayer!!.seekTo(1)
                mediaPlayer!!.start()
            }
            mediaPlayer!!.setOnCompletionListener {
                // Uses view?. because completion can arrive after the fragment's view is gone.
                view?.ivPlayVideo?.show()
            }

        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun showVideoRecordingFinishScreen() {
        requireView().clVideoRecordingFinish.show()
        // The player is released when the finish overlay appears, so the preview cannot keep
        // playing behind it.
        releaseMediaPlayer()
        requireView().ivVideoRecordedFinishNext.setOnClickListener {
            presenter.finishVideoRecordingStep()
        }
        requireView().tvVideoRecordedFinishNext.setOnClickListener {
            presenter.finishVideoRecordingStep()
        }
    }

    // The player goes with the view, whichever way the screen is left.
    override fun onDestroyView() {
        releaseMediaPlayer()
        super.onDestroyView()
    }

    private fun setViews(){
        setListeners()
    }

    /**
     * A second call does nothing because the first call leaves mediaPlayer null. Errors from stop
     * or release are only logged.
     */
    internal fun releaseMediaPlayer(){
        try {
            mediaPlayer?.let{
                if (it.isPlaying) it.stop()
                it.release()
                mediaPlayer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setListeners() = presenter.apply {
        // The player is released before the presenter is told to retake.
        requireView().tvRetake.setOnClickListener { releaseMediaPlayer(); onRetakeClicked() }
        requireView().tvUseVideo.setOnClickListener { onUseVideoClicked() }
        requireView().ivUseVideo.setOnClickListener { onUseVideoClicked() }
    }

    override fun onBackPressed() {
        // On the finish overlay, back only hides the overlay, shows the play icon again and
        // re-runs the presenter's onStart.
        if(requireView().clVideoRecordingFinish.isShown){
            presenter.onStart()
            requireView().ivPlayVideo?.show()
            requireView().clVideoRecordingFinish.gone()
        }else {
            releaseMediaPlayer()
            super.onBackPressed()
        }
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        // Only a light theme copies primaryColorHex into mPrimaryColorHex. Any other theme keeps
        // its existing value, and the schema is stored in both cases.
        if (design.isLightTheme) {
            with(design) {
                mPrimaryColorHex = primaryColorHex
                // Fails early on a malformed color value
                Color.parseColor(mPrimaryColorHex)
            }
        }

        this.designColorSchema = design
    }

}
