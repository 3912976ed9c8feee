/*
 * Shows a country drop-down and a radio list of document types, passes each choice to the
 * presenter, and styles those views from an optional color schema. When the activity is created it
 * gives the presenter the device locale, attaches itself as the view, calls onStart and then wires
 * the listeners. After that the presenter drives the screen through the view methods. Styling
 * helpers read the stored DesignColorSchema when they run, so views built before
 * setDesignColorSchema use the fixed drawables and colors.
 */
package com.sdk.getidlib.ui.features.document_type

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.RadioGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import com.reginald.editspinner.EditSpinner
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.presentation.features.document_type.ChoosingDocumentTypeContract
import com.sdk.getidlib.ui.global.BaseFragment
import kotlinx.android.synthetic.main.fragment_choosing_document_type.*
import java.util.ArrayList
import java.util.Locale

class ChoosingDocumentTypeFragment : BaseFragment<ChoosingDocumentTypeContract.Presenter>(),
    ChoosingDocumentTypeContract.View {

    /**
     * Stays null until setDesignColorSchema runs; every reader uses safe calls and falls back to
     * resource drawables or leaves the color unchanged.
     */
    private var designColorSchema: DesignColorSchema? = null

    override val layoutRes: Int = R.layout.fragment_choosing_document_type

    override val presenter: ChoosingDocumentTypeContract.Presenter by lazy {
        // The !! throws if GetIDFactory.di is still null the first time the presenter is used.
        GetIDFactory.di!!.presentation.choosingDocumentType()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The locale reaches the presenter before onStart. setViews runs after onStart, so its
        // changeAcceptButtonState(false) overrides any accept state set during onStart.
        setCurrentCountry()
        presenter.view = this
        presenter.onStart()
        setViews()
    }

    override fun setAgreeButtonTitle(title: String) {
        tvAccept.text = title
    }

    override fun showDropDownView(currentCountry: FormField) {
        eSField.show()
        eSField.let {
            it.hint = currentCountry.title
            designColorSchema?.textColorHex?.let { colorHex ->
                it.setTextColor(Color.parseColor(colorHex))
            }
            // A blank title leaves only the hint and an inactive border; otherwise the title
            // becomes the text and the border is active.
            if (currentCountry.title.isBlank()) {
                setupBackgroundState(it)
            } else {
                it.setText(currentCountry.title)
                setupBackgroundState(it, true)
            }
            setFieldType(it)
            // The watcher is added after setText, so the initial title is not reported as a user
            // selection.
            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Any change marks the field active and sends the whole current text, not an
                    // index, to the presenter.
                    setupBackgroundState(eSField, true)
                    presenter.selectedCountry(s.toString())
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }
    }

    override fun setCountriesDropDown(countryList: ArrayList<String>) {
        // The !! throws if the fragment is not attached to a context.
        val adapter = ArrayAdapter(
            context!!, R.layout.simple_spinner_item_white,
            countryList
        )

        eSField.setAdapter(adapter)
        eSField.setDropDownBackgroundResource(R.color.colorPrimary)
    }

    override fun showDocumentList(documentList: ArrayList<Document>, selectedDocument: Document) {
        // Clearing first keeps repeated calls from stacking duplicate buttons.
        radioGroup.removeAllViews()
        documentList.forEach { document ->
            val radio = initRadioButton()
            setupRadio(radio, document)

            radioGroup.addView(radio)
            // Matching is by title. For example, with Passport and ID card and Passport selected,
            // the first button is checked. It is checked after addView, so the group's listener,
            // if already set, reports that title back to the presenter, and the radio's own
            // listener restyles its border.
            radio.isChecked = document.title == selectedDocument.title
        }
    }

    override fun screenDescriptionContent(descriptionResId: Int?) {
        val descriptionView = tvShortDescription
        // A null resource id hides the description instead of showing empty text.
        if (descriptionResId == null) {
            descriptionView.gone()
        } else {
            descriptionView.text = getString(descriptionResId)
            descriptionView.show()
        }
    }

    /**
     * The image and the label are enabled together because both call onClickAgree.
     */
    override fun changeAcceptButtonState(isActive: Boolean) {
        changeAcceptBackground(isActive)
        setBtnAcceptTextColor(isActive)
        ivAccept.isEnabled = isActive
        tvAccept.isEnabled = isActive
    }

    override fun showPickImageDialog() {
        val dialog = PickImageDialogFragment()
        // Each option closes the dialog before asking the presenter to open the camera or the
        // library.
        dialog.pickImageFromCameraClicked = {
            dialog.dismiss()
            presenter.showDocumentImageCamera()
        }
        dialog.pickImageFromLibraryClicked = {
            dialog.dismiss()
            presenter.showDocumentImageLibrary()
        }
        dialog.show(childFragmentManager, null)
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        // The description uses the 70 percent transparency variant of the text color.
        design.textColorHex?.let { colorHex ->
            tvShortDescription.setTextColor(
                ColorTransparentUtils.transparentColor70(
                    colorHex
                )
            )
        }
        // mPrimaryColorHex is read later by changeAcceptBackground to tint the accept button.
        mPrimaryColorHex = design.primaryColorHex
        this.designColorSchema = design
    }

    private fun setCurrentCountry() {
        val phoneLocale = getPhoneLocale()
        presenter.setPhoneLocale(phoneLocale)
    }

    private fun getPhoneLocale(): Locale {
        val locale: Locale
        // On API 24 and above the first entry of the locale list is used; older versions only
        // expose a single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            locale = resources.configuration.locale
        }
        return locale
    }

    private fun setViews() {
        // The presenter gets the checked button's text, so document titles act as the selection
        // key.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val selectedButton = group.findViewById<AppCompatRadioButton>(checkedId)
            val titleSelectedButton = selectedButton.text.toString()
            presenter.selectedDocument(titleSelectedButton)
        }

        ivAccept.setOnClickListener {
            presenter.onClickAgree()
        }

        tvAccept.setOnClickListener {
            presenter.onClickAgree()
        }

        // The accept button starts disabled until the presenter enables it.
        changeAcceptButtonState(false)
    }

    private fun changeAcceptBackground(checked: Boolean) {
        val clearDrawableRes = R.drawable.ic_btn_main_gradient
        val transDrawableRes = R.drawable.ic_btn_main_gradient_alpha

        // The opaque gradient is used when active and the alpha variant when inactive, and then it
        // is tinted with the primary color.
        val backgroundDrawable =
            AppCompatResources.getDrawable(
                context!!,
                if (checked) clearDrawableRes else transDrawableRes
            )

        backgroundDrawable.addTint(mPrimaryColorHex, checked)
        ivAccept.setImageDrawable(backgroundDrawable)
    }

    private fun setBtnAcceptTextColor(checked: Boolean) {
        val clearColor = android.R.color.white
        val transColor = R.color.whiteOpacityColor

        // If the fragment is detached, the text color is left unchanged instead of throwing.
        context?.let {
            tvAccept.setTextColor(
                ContextCompat.getColor(
                    it,
                    if (checked) clearColor else transColor
                )
            )
        }
    }

    private fun setupBackgroundState(view: View, isActive: Boolean = false) {
        // With a primary color the border is a drawn stroke, in full color when active and the 30
        // percent variant when inactive. Without one, a fixed active or inactive resource is used.
        val background = if (designColorSchema?.primaryColorHex != null)
            designColorSchema?.primaryColorHex?.let { colorHex ->
                val color = if (isActive) Color.parseColor(colorHex)
                else ColorTransparentUtils.transparentColor30(
                    colorHex
                )
                setupGradientDrawable(color)
            }
        else {
            val activeDrawableRes = R.drawable.border_rounded_active
            val inactiveDrawableRes = R.drawable.border_rounded_inactive
            val res = if (isActive) activeDrawableRes else inactiveDrawableRes
            ContextCompat.getDrawable(requireContext(), res)
        }
        view.background = background

    }

    /**
     * Only a stroke is set, so the inside stays unfilled. The eight radii are x and y pairs for
     * the four corners, all the same.
     */
    private fun setupGradientDrawable(color: Int): GradientDrawable {
        val radius = resources.getDimension(R.dimen.eight_dp)
        val radii = floatArrayOf(
            radius, radius, radius, radius,
            radius, radius, radius, radius
        )
        val strokeWidth = resources.getDimension(R.dimen.one_and_half).toInt()
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadii = radii
        drawable.setStroke(strokeWidth, color)
        return drawable
    }

    private fun setFieldType(editSpinner: EditSpinner) {
        // Turning editing off limits input to picking from the adapter list. The arrow is tinted
        // with the text color when one is set.
        editSpinner.setEditable(false)
        val res = R.drawable.ic_arrow_down_white
        val drawable = ContextCompat.getDrawable(editSpinner.context, res)
        designColorSchema?.textColorHex?.let { colorHex ->
            drawable?.setTint(Color.parseColor(colorHex))
        }
        editSpinner.setDropDownDrawable(drawable)
    }

    private fun initRadioButton(): AppCompatRadioButton {
        // The layout is inflated without a parent, and only its radioButton view is returned to be
        // added to the group.
        val view = layoutInflater.inflate(R.layout.view_document_field, null)
        return view.findViewById(R.id.radioButton)
    }

    private fun setupRadio(radio: AppCompatRadioButton, document: Document) {
        // A generated id lets the RadioGroup track the checked button, and setViews looks the
        // button up by that id.
        radio.id = View.generateViewId()
        radio.layoutParams = initLayoutParams(radio)
        radio.text = document.title
        // This uses the checked state right after inflation. The listener below restyles the
        // border when showDocumentList later sets isChecked.
        setupBackgroundState(radio, radio.isChecked)
        radio.setOnCheckedChangeListener { buttonView, isChecked ->

            designColorSchema?.primaryColorHex?.let { colorHex ->
                val color = if (isChecked) {
                    Color.parseColor(colorHex)
                } else {
                    ColorTransparentUtils.transparentColor30(colorHex)
                }
                radio.compoundDrawables.forEach { }
            }
            setupBackgroundState(radio, isChecked)
        }
        designColorSchema?.textColorHex?.let { colorHex ->
            radio.setTextColor(Color.parseColor(colorHex))
        }
    }

    private fun initLayoutParams(radio: AppCompatRadioButton): RadioGroup.LayoutParams {
        // Each button gets a height of sixty_dp and a top margin of sixteen_dp, and fills the
        // group's width.
        val height = radio.resources.getDimension(R.dimen.sixty_dp).toInt()
        val marginTop = radio.resources.getDimension(R.dimen.sixteen_dp).toInt()
        val layoutParams = RadioGroup.LayoutParams(
            RadioGroup.LayoutParams.MATCH_PARENT,
            height
        )
        layoutParams.topMargin = marginTop
        return layoutParams
    }

}
