/*
 * Shows a form as a RecyclerView list with a consent checkbox and an accept button, acting as the
 * passive view of a presenter that owns all state. On startup the fragment builds its adapter and
 * click listeners, then attaches itself to the presenter, passes the title from its arguments and
 * calls onStart. The presenter pushes fields, dropdown lists, colors and button states back
 * through the view methods. Row actions from the adapter return through the listener callbacks:
 * edits go to the presenter, and getFile opens a system picker whose result is stored on the field
 * at the remembered position.
 */
package com.sdk.getidlib.ui.features.form

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.app.utils.setVisibility
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.presentation.features.form.FormFieldsContract
import com.sdk.getidlib.ui.common.recycler.RecyclerActionListener
import com.sdk.getidlib.ui.global.BaseFragment
import com.sdk.getidlib.utils.BundleExtractorDelegate
import com.sdk.getidlib.utils.FilePath
import java.io.IOException

class FormFieldsFragment : BaseFragment<FormFieldsContract.Presenter>(), FormFieldsContract.View, RecyclerActionListener {

    companion object {
        /**
         * The key under which create stores the title and from which formTitle reads it back.
         */
        private const val ARG_FORM_TITLE = "arg_form_id"

        /**
         * Use this instead of the constructor, because formTitle can only find the title in the
         * arguments bundle.
         */
        fun create(formTitle: String): FormFieldsFragment {
            return FormFieldsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_FORM_TITLE, formTitle)
                }
            }
        }
    }

    override val layoutRes = R.layout.fragment_form_fields

    /**
     * Resolved lazily on first access; if di or its presentation is null, the !! throws
     * NullPointerException.
     */
    override val presenter: FormFieldsContract.Presenter by lazy { GetIDFactory.di?.presentation!!.formFields() }

    /**
     * Missing arguments or a missing key fall back to an empty string; a value of another type
     * throws ClassCastException.
     */
    private val formTitle: String by BundleExtractorDelegate {
        val arguments = this.arguments
        val result = arguments?.get(ARG_FORM_TITLE) ?: ""
        result as? String ?: throw ClassCastException("Property $ARG_FORM_TITLE has different class type")
    }

    /**
     * Assigned in setViews, so any view callback that touches the adapter before onActivityCreated
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerAdapter: FormFieldsAdapter

    /**
     * Position of the row waiting for a picked file; -1 means no pick is pending.
     */
    private var currentPosition: Int = -1

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must run before onStart below, because the presenter's first callbacks write into
        // recyclerAdapter.
        setViews()

        presenter.apply {
            view = this@FormFieldsFragment
            setFormTitle(formTitle)
            onStart()
        }
    }

    override fun setAgreeButtonTitle(title: String) {
        requireView().findViewById<AppCompatTextView>(R.id.tvAccept).text = title
    }

    override fun showFields(fields: ArrayList<FormField>) {
        recyclerAdapter.itemList = fields
    }

    override fun preLoadSexListToDropDown(sexList: ArrayList<String>) {
        recyclerAdapter.sexList = sexList
    }

    override fun preLoadCountriesToDropDown(countryList: ArrayList<String>) {
        recyclerAdapter.countryList = countryList
    }

    /**
     * The icon and the text are shown or hidden together; links and the toggle listener are
     * attached only when shown, and passing false does not remove them.
     */
    override fun changeConsentCheckMarkVisibility(isNeedToShowConsentOnForm: Boolean) {
        requireView().findViewById<AppCompatImageView>(R.id.ivConsent).setVisibility(isNeedToShowConsentOnForm, true)
        requireView().findViewById<AppCompatTextView>(R.id.tvConsent).setVisibility(isNeedToShowConsentOnForm, true)

        if (isNeedToShowConsentOnForm) {
            setupClickableTextView()

            requireView().findViewById<AppCompatImageView>(R.id.ivConsent).setOnClickListener {
                presenter.changeConsentState()
            }
        }
    }

    /**
     * Picks the active or inactive drawable and tints it with mPrimaryColorHex, so the color
     * depends on setDesignColorSchema having run first.
     */
    override fun changeConsentStateIcon(isChecked: Boolean) {
        val drawableCheckBox = if (isChecked) {
            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_cb_main_active)
        } else {
            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_cb_main_inactive)
        }
        drawableCheckBox.addTint(mPrimaryColorHex, isChecked)

        requireView().findViewById<AppCompatImageView>(R.id.ivConsent).setImageDrawable(drawableCheckBox)

        requireView().findViewById<AppCompatImageView>(R.id.ivConsentCheckMark).setVisibility(isChecked)
    }

    /**
     * Background, text color and enabled state of both button views all follow the single
     * isChecked flag.
     */
    override fun changeAcceptButtonState(isChecked: Boolean) {
        changeAcceptBackground(isChecked)
        setBtnAcceptTextColor(isChecked)
        requireView().findViewById<AppCompatImageView>(R.id.ivAccept).isEnabled = isChecked
        requireView().findViewById<AppCompatTextView>(R.id.tvAccept).isEnabled = isChecked
    }

    override fun onHideKeyboard() {
        hideKeyboard()
    }

    /**
     * The adapter's list holds the user's edits, so the presenter receives the current values.
     */
    override fun onUpdateData() {
        presenter.formFieldsUpdated(recyclerAdapter.itemList)
    }

    /**
     * The position is remembered so onActivityResult knows which row gets the file; request code 1
     * is the code checked there.
     */
    override fun getFile(position: Int) {
        currentPosition = position
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*|application/pdf"
        val mimetypes = arrayOf("image/*", "application/pdf")
        // EXTRA_MIME_TYPES lists the two accepted types separately, for pickers that read it
        // instead of the type string.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes)
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                val file = FilePath.from(requireContext(), data!!.data!!)
                // Integer division by 1,000,000: 5,999,999 bytes gives 5 and is accepted, while
                // 6,000,000 gives 6 and is rejected.
                val fileSizeMb: Long = file.length() / 1000000
                if (fileSizeMb >= 6) {
                    // The row is redrawn without a file and currentPosition stays set, so the next
                    // pick targets the same row.
                    recyclerAdapter.notifyItemChanged(currentPosition)
                    showToast("The maximum file size is 6 MB")
                } else if (currentPosition != -1) {
                    // Attach the file to the field model, redraw the row, clear the pending
                    // position, then report the updated list to the presenter.
                    recyclerAdapter.itemList[currentPosition].file = file
                    recyclerAdapter.notifyItemChanged(currentPosition)
                    currentPosition = -1
                    onUpdateData()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // The user is told that the file was not taken.
                showToast("Ooops: Something else went wrong")
            }

        }
    }

    /**
     * The consent text uses the text color at 70% opacity; the primary color is kept for later
     * tinting, and the adapter receives the whole schema.
     */
    override fun setDesignColorSchema(design: DesignColorSchema) {
        design.textColorHex?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tvConsent).setTextColor(ColorTransparentUtils.transparentColor70(it))
        }

        mPrimaryColorHex = design.primaryColorHex

        recyclerAdapter.design = design
    }

    private fun setViews() {
        recyclerAdapter = FormFieldsAdapter().apply {
            actionListener = this@FormFieldsFragment
        }

        with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)
            adapter = recyclerAdapter
        }

        // The image and the text both call onClickAgree, so a tap anywhere on the button counts.
        requireView().findViewById<AppCompatImageView>(R.id.ivAccept).setOnClickListener {
            presenter.onClickAgree()
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvAccept).setOnClickListener {
            presenter.onClickAgree()
        }
    }

    private fun changeAcceptBackground(isChecked: Boolean) {
        val drawable = if (isChecked) {
            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_btn_main_gradient)
        } else {
            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_btn_main_gradient_alpha)
        }

        drawable.addTint(mPrimaryColorHex, isChecked)

        requireView().findViewById<AppCompatImageView>(R.id.ivAccept).setImageDrawable(drawable)
    }

    private fun setBtnAcceptTextColor(isChecked: Boolean) {
        // Selected by the same flag as the background: white when enabled, the opacity color when
        // not.
        val colorRes = if (isChecked) android.R.color.white else R.color.whiteOpacityColor
        // Skipped when the fragment has no context.
        context?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tvAccept).setTextColor(ContextCompat.getColor(it, colorRes))
        }
    }

    /**
     * Link texts and spans are matched by array index: the terms-of-use string gets the first
     * span, the privacy-policy string the second.
     */
    private fun setupClickableTextView() {
        val termsOfUseClick = initClickableSpan { presenter.onClickTermsOfUse() }
        val privacyPolicyClick = initClickableSpan { presenter.onClickPrivacyPolicy() }

        val consentText = getString(R.string.consent_data_processing)
        val textLinks = arrayOf(
                getString(R.string.terms_of_use),
                getString(R.string.private_policy)
        )
        val clickableSpans = arrayOf<ClickableSpan>(
                termsOfUseClick,
                privacyPolicyClick
        )

        makeLinks(consentText, textLinks, clickableSpans)
    }

    /**
     * updateDrawState runs on every draw, so links always show in the accent color with an
     * underline.
     */
    private fun initClickableSpan(action: (() -> Unit)? = null): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                action?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = getAccentColor()
                ds.isUnderlineText = true
            }
        }
    }

    private fun makeLinks(text: String, textLinks: Array<String>, clickableSpans: Array<ClickableSpan>) {
        val spannableString = lookForAnEntry(text, textLinks, clickableSpans)
        setSpannableText(spannableString)
    }

    /**
     * For each index, marks the first occurrence of textLinks[i] in text. For example, in "Agree
     * to Terms" the link "Terms" spans 9 to 14. If a link string is not found, indexOf returns -1
     * and setSpan throws.
     */
    private fun lookForAnEntry(text: String, textLinks: Array<String>, clickableSpans: Array<ClickableSpan>): SpannableString {
        var startIndexOfLink: Int

        val spannableString = SpannableString(text)
        for (i in textLinks.indices) {
            val clickableSpan = clickableSpans[i]
            val link = textLinks[i]

            startIndexOfLink = text.indexOf(link)
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannableString
    }

    private fun setSpannableText(spannableString: SpannableString): AppCompatTextView {
        return requireView().findViewById<AppCompatTextView>(R.id.tvConsent).apply {
            // Without LinkMovementMethod, taps on the text never reach ClickableSpan.onClick.
            movementMethod = LinkMovementMethod.getInstance()
            setText(spannableString, TextView.BufferType.SPANNABLE)
        }
    }
}
