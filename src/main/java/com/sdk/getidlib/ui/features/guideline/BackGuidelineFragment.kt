/*
 * Guideline screen for the back of an ID card: back-card SVG, three photo rules, and the agree
 * click passed to the presenter.
 */
package com.sdk.getidlib.ui.features.guideline

import com.sdk.getidlib.R
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.guidelines.BaseGuidelineContract

class BackGuidelineFragment : BaseGuidelineFragment() {

    override val presenter: BaseGuidelineContract.Presenter by lazy {
        // Resolved lazily on first use; throws if the factory's di is still null.
        GetIDFactory.di!!.presentation.backPhotoGuideline()
    }

    override fun getSvg() = "id-card-back-mobile.svg"

    override fun getRules() = listOf(
        getString(R.string.avoidGlare),
        getString(R.string.notBlurred),
        getString(R.string.fullyVisible)
    )

    override fun clickAgree() = presenter.clickAgree()
}
