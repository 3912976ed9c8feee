/*
 * Guideline screen for the selfie step: selfie SVG, two rules, and the agree click passed to the
 * presenter.
 */
package com.sdk.getidlib.ui.features.guideline

import com.sdk.getidlib.R
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.guidelines.BaseGuidelineContract

class SelfieGuidelineFragment : BaseGuidelineFragment() {

    override val presenter: BaseGuidelineContract.Presenter by lazy {
        // Resolved lazily on first use; throws if the factory's di is still null.
        GetIDFactory.di!!.presentation.selfieGuideline()
    }

    override fun getSvg() = "selfie-mobile.svg"

    override fun getRules() = listOf(getString(R.string.avoidGlare), getString(R.string.noAdditionalPeople))

    override fun clickAgree() = presenter.clickAgree()

}
