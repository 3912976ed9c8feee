/*
 * Shows the data-processing consent screen and lets a presenter drive it: the fragment wires its
 * click listeners, registers itself as the presenter's view and starts it, then redraws the
 * checkbox, accept button and colours when the presenter calls back. The primary colour saved by
 * setDesignColorSchema is read each time the checkbox and accept-button drawables are rebuilt and
 * tinted. The consent sentence gets two clickable links, found by text search in the localized
 * string, which forward taps to the presenter.
 */
package com.sdk.getidlib.ui.features.consent

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.app.utils.setTextColor
import com.sdk.getidlib.app.utils.setVisibility
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.consent.ConsentContract
import com.sdk.getidlib.ui.global.BaseFragment
import kotlinx.android.synthetic.main.fragment_data_processing_consent.*

class ConsentFragment : BaseFragment<ConsentContract.Presenter>(),
        ConsentContract.View {

    override val layoutRes = R.layout.fragment_data_processing_consent

    override val presenter by lazy {
        // Resolved from the global DI container on first access, which is the view assignment
        // below, because the listeners only touch it inside their lambdas; a null container throws
        // NullPointerException.
        GetIDFactory.di?.run { presentation.consent() } ?: throw NullPointerException()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setViews()

        // The view is assigned before onStart so any view calls made during onStart have a target.
        presenter.view = this
        presenter.onStart()
    }

    override fun setAgreeButtonTitle(title: String) {
        tvAccept.text = title
    }

    override fun changeConsentStateIcon(isChecked: Boolean) {
        val iconRes = if (isChecked) R.drawable.ic_cb_main_active else R.drawable.ic_cb_main_inactive
        val drawable = AppCompatResources.getDrawable(context ?: throw NullPointerException(), iconRes)
        // The isChecked flag is passed on to addTint together with the stored primary colour.
        drawable.addTint(mPrimaryColorHex, isChecked)
        ivConsent.setImageDrawable(drawable)
        ivConsentCheckMark.setVisibility(isChecked)
    }

    override fun changeAcceptButtonState(isChecked: Boolean) {
        changeAcceptBackground(isChecked)
        setBtnAcceptTextColor(isChecked)

        // Both the image and the label are disabled while consent is unchecked, so neither tap can
        // reach onClickAgree.
        ivAccept.isEnabled = isChecked
        tvAccept.isEnabled = isChecked
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        design.logoDrawableRes?.let {
            ivLogo.setImageResource(it)
        }

        design.textColorHex?.let { hex ->
            tvScreen.setTextColor(hex)
            // Secondary texts get the transparentColor70 variant of the hex while the title gets
            // it unchanged; a null hex leaves all three colours as they were.
            tvShortDescription.setTextColor(ColorTransparentUtils.transparentColor70(hex))
            tvConsent.setTextColor(ColorTransparentUtils.transparentColor70(hex))
        }

        // Stored even when null, replacing any earlier value used by the tinting methods.
        mPrimaryColorHex = design.primaryColorHex
    }

    private fun setViews() {
        // The image and label of each control share one presenter action, so a tap on either
        // counts.
        ivAccept.setOnClickListener {
            presenter.onClickAgree()
        }
        tvAccept.setOnClickListener {
            presenter.onClickAgree()
        }
        ivConsent.setOnClickListener {
            presenter.changeConsentState()
        }
        ivConsentCheckMark.setOnClickListener {
            presenter.changeConsentState()
        }

        setupClickableTextView()
    }

    private fun changeAcceptBackground(isChecked: Boolean) {
        val iconRes =
            if (isChecked) R.drawable.ic_btn_main_gradient else R.drawable.ic_btn_main_gradient_alpha

        val drawable =
            AppCompatResources.getDrawable(context ?: throw NullPointerException(), iconRes)
        drawable.addTint(mPrimaryColorHex, isChecked)

        ivAccept.setImageDrawable(drawable)
    }

    private fun setBtnAcceptTextColor(isChecked: Boolean) {
        val color = if (isChecked) android.R.color.white else R.color.whiteOpacityColor

        // When the fragment has no context the colour change is skipped, whereas the drawable
        // methods throw instead.
        context?.let {
            tvAccept.setTextColor(ContextCompat.getColor(it, color))
        }
    }

    private fun setupClickableTextView() {
        val termsOfUseClick: ClickableSpan =
            initClickableSpan({ presenter.onClickTermsOfUse() })

        val privacyPolicyClick: ClickableSpan =
            initClickableSpan({ presenter.onClickPrivacyPolicy() })

        val fullText = getString(R.string.consent_data_processing)
        // Parallel to clickableSpans: index 0 pairs the terms text with its span and index 1 the
        // policy text, so reordering one array breaks the pairing.
        val textLinks = arrayOf(getString(R.string.terms_of_use), getString(R.string.private_policy))
        val clickableSpans = arrayOf(termsOfUseClick, privacyPolicyClick)

        makeLinks(fullText, textLinks, clickableSpans)
    }

    private fun initClickableSpan(action: (() -> Unit)? = null): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                // A null action turns the link into a no-op.
                if (action != null) action.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                // Every link is drawn in the accent colour and underlined, overriding the TextView's own
                // link color.
                ds.color = getAccentColor()
                // Passing the getAccentColor result as ds.color decides the link colour each time
                // the span is drawn.
                ds.isUnderlineText = true
            }
        }
    }

    private fun makeLinks(
        fullText: String,
        textLinks: Array<String>,
        clickableSpans: Array<ClickableSpan>
    ) {
        val spannableString = lookForAnEntry(fullText, textLinks, clickableSpans)

        setSpannableText(spannableString)
    }

    // Attaches each span to the first occurrence of its matching link text
    private fun lookForAnEntry(
        fullText: String,
        textLinks: Array<String>,
        clickableSpans: Array<ClickableSpan>
    ): SpannableString {
        val spannableString = SpannableString(fullText)

        for (i in textLinks.indices) {
            val clickableSpan = clickableSpans[i]
            val link = textLinks[i]

            // Only the first match is linked; for example "Terms of Use" found at index 11 gets a
            // span from 11 to 23.
            val startIndexOfLink = fullText.indexOf(link)
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
            spannableString.setSpan(
                clickableSpan,
                startIndexOfLink,
                startIndexOfLink + link.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannableString
    }

    private fun setSpannableText(spannableString: SpannableString): AppCompatTextView {
        // Without LinkMovementMethod the spans would be drawn but taps would never reach their
        // onClick.
        tvConsent.movementMethod = LinkMovementMethod.getInstance()
        // The SPANNABLE buffer type keeps the clickable spans attached to the displayed text.
        tvConsent.setText(spannableString, TextView.BufferType.SPANNABLE)

        return tvConsent
    }

}
