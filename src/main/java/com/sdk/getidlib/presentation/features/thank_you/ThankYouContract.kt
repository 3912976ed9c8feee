/*
 * Contract for the thank-you screen: its view shows a title and details text, under a plain base
 * presenter.
 */
package com.sdk.getidlib.presentation.features.thank_you

import com.sdk.getidlib.presentation.global.BaseContract

interface ThankYouContract {
    interface View : BaseContract.View {
        fun showTitle(title: String)
        fun showDetailsText(detailsText: String)
    }

    interface Presenter : BaseContract.Presenter<View>
}
