/*
 * Shows a loading screen that switches between a sending state and an error state when the
 * presenter asks, and passes cancel, later and try-again taps to the presenter. The presenter is
 * taken lazily from GetIDFactory's DI container. In onActivityCreated it is given this fragment as
 * its view and started, before the click handlers and the stepped spinner animation are set up.
 */
package com.sdk.getidlib.ui.features.loading

import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.loading.LoadingContract
import com.sdk.getidlib.ui.global.BaseFragment

import kotlin.math.floor

class LoadingFragment : BaseFragment<LoadingContract.Presenter>(),
    LoadingContract.View {

    override val layoutRes: Int = R.layout.fragment_loading

    /**
     * The !! throws if the DI container is not set when the presenter is first used.
     */
    override val presenter: LoadingContract.Presenter by lazy { GetIDFactory.di!!.presentation.loading() }

    companion object {
        private const val ANIM_FRAME_COUNT = 20
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view is assigned before onStart so the presenter can call back into this fragment
        // from onStart.
        presenter.apply {
            view = this@LoadingFragment
            onStart()
        }

        initView()
    }

    override fun showProgressView() {
        requireView().findViewById<ConstraintLayout>(R.id.clSending).show()
        requireView().findViewById<ConstraintLayout>(R.id.clLoadingError).gone()
    }

    override fun showErrorView() {
        requireView().findViewById<ConstraintLayout>(R.id.clSending).gone()
        requireView().findViewById<ConstraintLayout>(R.id.clLoadingError).show()
    }

    private fun initView() {
        requireView().findViewById<AppCompatImageView>(R.id.ivAnim).startAnimation(getLoadAnimation())

        requireView().findViewById<AppCompatTextView>(R.id.tvCancel).setOnClickListener {
            presenter.onClickCancel()
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvLater).setOnClickListener {
            presenter.onClickLater()
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvTryAgain).setOnClickListener {
            presenter.onClickTryAgain()
        }

        // The try-again text and the try-again icon both lead to the same presenter call.
        requireView().findViewById<AppCompatImageView>(R.id.ivTryAgain).setOnClickListener {
            presenter.onClickTryAgain()
        }
    }


    private fun getLoadAnimation(): Animation {
        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.progress_anim)

        animation.apply {
            duration = 1000
            // Steps the animation through ANIM_FRAME_COUNT discrete frames
            interpolator = Interpolator {
                var normalizedTime = it
                normalizedTime *= ANIM_FRAME_COUNT
                // Floors the time to a step. With 20 frames, an input of 0.37 gives 7.4, which
                // floors to 7 and returns 0.35. Each step therefore holds for 1000 / 20 = 50 ms.
                floor(normalizedTime.toDouble()).toFloat() / ANIM_FRAME_COUNT
            }
        }

        return animation
    }
}
