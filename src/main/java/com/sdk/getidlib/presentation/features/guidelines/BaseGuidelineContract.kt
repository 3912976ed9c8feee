/*
 * Declares the view and presenter sides of guideline screens, whose presenters recolor guideline
 * SVG markup and react to the user agreeing.
 */
package com.sdk.getidlib.presentation.features.guidelines

import com.sdk.getidlib.presentation.global.BaseContract

interface BaseGuidelineContract {
    interface View : BaseContract.View {
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun updateDesignColor(svg: String): String
        fun clickAgree()
    }
}
