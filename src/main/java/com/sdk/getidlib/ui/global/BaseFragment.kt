/*
 * Common base for every screen fragment. Subclasses supply the layout and the presenter. The
 * fragment forwards pause, stop and back to the presenter, and routes the View calls for loading,
 * messages and the toolbar to its activity when that activity implements the View contract. The
 * only state kept here is the primary colour, set from the design and read by getAccentColor.
 */
package com.sdk.getidlib.ui.global

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.sdk.getidlib.R
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.presentation.global.BaseContract
import com.sdk.getidlib.ui.common.ActionBarMode

/**
 * Base of every screen: inflates [layoutRes] and hands the toolbar, loading and message calls of
 * its presenter on to the activity that hosts the flow.
 */
abstract class BaseFragment<P : BaseContract.Presenter<*>> : Fragment(), BaseContract.View {

    @get:LayoutRes
    abstract val layoutRes: Int

    abstract val presenter: P

    /** Primary colour of the design, as "#RRGGBB"; null until a design is set. */
    var mPrimaryColorHex: String? = null

    private val host: BaseContract.View?
        get() = activity as? BaseContract.View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false)

    override fun onPause() {
        super.onPause()
        // The presenter hears pause, and stop below, after the fragment's own lifecycle step.
        presenter.onPause()
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
    }

    open fun onBackPressed() {
        // GetIdActivity calls this only when more than one entry is on the back stack. Subclasses
        // may override it.
        presenter.onBackPressed()
    }

    /** Colour of links and accents: the design's primary colour, else the library's. */
    fun getAccentColor(): Int =
        mPrimaryColorHex?.let { Color.parseColor(it) } ?: ContextCompat.getColor(requireContext(), R.color.colorPrimary)

    fun hideKeyboard() {
        // Without an attached context there is no InputMethodManager, and nothing is hidden.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * The hosting activity, or null while the fragment is detached.
     */
    override fun getViewContext(): Context? = activity

    override fun showLoading() {
        host?.showLoading()
    }

    override fun hideLoading() {
        host?.hideLoading()
    }

    override fun showToast(message: String?) {
        host?.showToast(message)
    }

    override fun showError(message: String) {
        host?.showError(message)
    }

    override fun changeToolbarMode(mode: ActionBarMode) {
        host?.changeToolbarMode(mode)
    }

    override fun changeTitleToolbar(@StringRes titleRes: Int) {
        host?.changeTitleToolbar(titleRes)
    }

    override fun changeTitleToolbar(title: String) {
        host?.changeTitleToolbar(title)
    }

    /**
     * Does nothing here; a screen with its own agree button can override it.
     */
    override fun setAgreeButtonTitle(title: String) {}

    override fun setDesignColorSchema(design: DesignColorSchema) {
        // Only the primary colour is kept; the design's other fields are not used here.
        mPrimaryColorHex = design.primaryColorHex
    }
}
