/*
 * Sends the enveloped application as soon as the loading screen starts. A 2xx result moves to the
 * next flow screen, and anything else shows the error view. Retry shows progress again and
 * resends, while cancel and later both just exit.
 */
package com.sdk.getidlib.presentation.features.loading

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.loading.LoadingRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.presentation.global.handleRequest
import com.sdk.getidlib.ui.common.ActionBarMode

internal class LoadingPresenter(private val loadingRepository: LoadingRepository) :
    BasePresenterImpl<LoadingContract.View>(),
    LoadingContract.Presenter {

    override lateinit var view: LoadingContract.View
    override var flowScreen: String? = Screens.Loading.getScreenKey()
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "loading"

    override fun onStart() {
        super.onStart()
        view.changeToolbarMode(ActionBarMode.HIDE)
        sendEnvelopedApp()
    }

    override fun onClickCancel() {
        closeScreen()
    }

    override fun onClickLater() {
        closeScreen()
    }

    override fun onClickTryAgain() {
        // Progress is shown again before resending, so the error view does not stay up while the
        // retry is in flight.
        view.showProgressView()
        sendEnvelopedApp()
    }

    private fun sendEnvelopedApp() {
        handleRequest(true, {
            loadingRepository.sendEnvelopedApp()
        }, { result ->
            // Any 2xx response code counts as success
            if (result?.responseCode in 200..299) {
                // Navigation runs before the application id is reported. result!! cannot throw
                // here because a null result never passes the range check above.
                navigateToNextFlowScreen()
                eventsRepository.sendApplicationId(result!!.applicationId)
            } else view.showErrorView()
        })
    }

    private fun closeScreen() {
        exit()
    }
}
