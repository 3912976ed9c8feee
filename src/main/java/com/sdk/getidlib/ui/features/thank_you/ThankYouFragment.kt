/*
 * Shows the thank-you screen, whose content comes from a presenter. Once the activity is created,
 * click handlers are wired, the presenter gets this fragment as its view and is started, and it
 * then fills in the title, details, agree text and colour scheme through the setters below.
 * Tapping either the accept image or its label reports agreement. The primary colour is stored
 * before the accept background is rebuilt, because the rebuild reads it.
 */
package com.sdk.getidlib.ui.features.thank_you

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.thank_you.ThankYouContract
import com.sdk.getidlib.ui.global.BaseFragment
import kotlinx.android.synthetic.main.fragment_thank_you.*

@Suppress("DEPRECATION")
class ThankYouFragment : BaseFragment<ThankYouContract.Presenter>(), ThankYouContract.View {
    private var designColorSchema: DesignColorSchema? = null

    override val layoutRes = R.layout.fragment_thank_you

    override val presenter: ThankYouContract.Presenter by lazy {
        // Throws a null-pointer exception if the factory's di has not been set before this
        // property is first read.
        GetIDFactory.di!!.presentation.thankYou()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        // Listeners are wired before the presenter starts, since onStart may already call back
        // into this view.
        setViews()

        presenter.apply {
            view = this@ThankYouFragment
            onStart()
        }
    }


    private fun setViews() {
        ivAccept.setOnClickListener {
            presenter.onClickAgree()
        }
        tvAccept.setOnClickListener {
            presenter.onClickAgree()
        }
    }

    override fun setAgreeButtonTitle(title: String) {
        tvAccept.text = title
    }

    override fun showTitle(title: String) {
        tvTitle.text = title
    }

    override fun showDetailsText(detailsText: String) {
        tvShortDescription.text = detailsText
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        if (design.isLightTheme) {
            ivLogo.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_logo_short_description_light))
        }

        // Stored first because changeAcceptBackground tints with it; a null value leaves the face
        // icon and divider untinted.
        mPrimaryColorHex = design.primaryColorHex
        mPrimaryColorHex?.let { primaryColorHex ->
            val primaryColor = Color.parseColor(primaryColorHex)
            ivFace.drawable.setTint(primaryColor)
            ivDividerThankYou.drawable.setTint(primaryColor)
        }
        design.textColorHex?.let { textColorHex ->
            tvShortDescription.setTextColor(ColorTransparentUtils.transparentColor70(textColorHex))
        }
        changeAcceptBackground()
        // Kept only after every styling step has run without throwing.
        designColorSchema = design
    }


    private fun changeAcceptBackground() {
        val bg = AppCompatResources.getDrawable(
            context!!,
            R.drawable.ic_btn_main_gradient
        ).apply {
                addTint(mPrimaryColorHex, true)
        }
        ivAccept.setImageDrawable(bg)
    }
}
