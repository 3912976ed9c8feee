/*
 * Loading screen contract: the view shows progress or error, and the presenter handles cancel,
 * later and retry taps.
 */
package com.sdk.getidlib.presentation.features.loading

import com.sdk.getidlib.presentation.global.BaseContract

interface LoadingContract {
    interface View : BaseContract.View {
        fun showProgressView()
        fun showErrorView()
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onClickCancel()
        fun onClickLater()
        fun onClickTryAgain()
    }
}
