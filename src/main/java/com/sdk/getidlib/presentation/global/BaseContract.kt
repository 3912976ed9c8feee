/*
 * Declares both halves of a screen contract. The View is what a presenter drives: loading,
 * messages, toolbar and colours. The Presenter is bound to one View type and receives lifecycle
 * and click callbacks from it.
 */
package com.sdk.getidlib.presentation.global

import android.content.Context
import androidx.annotation.StringRes
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.ui.common.ActionBarMode

/**
 * What every screen offers its presenter, and what every presenter offers its screen.
 */
interface BaseContract {
    interface View {
        fun getViewContext(): Context?

        fun showLoading()

        fun hideLoading()

        fun showToast(message: String?)

        fun showError(message: String)

        fun changeToolbarMode(mode: ActionBarMode)

        fun changeTitleToolbar(@StringRes titleRes: Int)

        fun changeTitleToolbar(title: String)

        fun setAgreeButtonTitle(title: String)

        fun setDesignColorSchema(design: DesignColorSchema)
    }

    interface Presenter<V : View> {
        /**
         * The screen assigns this before it calls onStart, as the shown screens do, so the
         * presenter's calls have a target.
         */
        var view: V

        fun onStart()

        fun onStop()

        fun onPause()

        fun onBackPressed()

        fun onClickAgree()

        fun onClickTermsOfUse()

        fun onClickPrivacyPolicy()
    }
}
