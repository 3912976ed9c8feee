/*
 * Hides the liveness info dialog when it is tapped, tells the presenter, and attaches a frame
 * processor to the camera so that preview frames start flowing to the presenter.
 */
package com.sdk.getidlib.ui.features.liveness

import android.view.View
import android.widget.FrameLayout

import com.otaliastudios.cameraview.CameraView
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.gone

internal class LivenessInfoClickListener(val fragment: LivenessFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.requireView().findViewById<FrameLayout>(R.id.frameLivenessInfoDialog).gone()
        fragment.presenter.onClickStatusInfoDialog()
        // The processor reaches the presenter back through this listener's fragment.
        val analyzer = LivenessInfoFrameProcessor(this)
        fragment.requireView().findViewById<CameraView>(R.id.camera).addFrameProcessor(analyzer)
    }
}
