/*
 * Drives the thank-you screen: on start it hides the toolbar, applies the design colors and fills
 * the button, title and details text from the repository's thank-you config. Its screen key and
 * event name are set at construction.
 */
package com.sdk.getidlib.presentation.features.thank_you

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.thank_you.ThankYouRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

class ThankYouPresenter(
    private val thankYouRepository: ThankYouRepository
) : BasePresenterImpl<ThankYouContract.View>(), ThankYouContract.Presenter {

    override lateinit var view: ThankYouContract.View
    override var flowScreen: String? = null
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = null

    init {
        flowScreen = Screens.ThankYou.screenKey
        eventScreenName = "thank-you"
    }

    /**
     * The view is lateinit, so it must be attached before onStart runs. super.onStart runs before
     * any view changes.
     */
    override fun onStart() {
        super.onStart()
        view.changeToolbarMode(ActionBarMode.HIDE)

        setDesignColorSchema()

        // All three texts come from the same configThankYouState object on the repository.
        view.setAgreeButtonTitle(thankYouRepository.configThankYouState.buttonTitle)
        view.showTitle(thankYouRepository.configThankYouState.title)
        view.showDetailsText(thankYouRepository.configThankYouState.detailsText)
    }

    /**
     * Overriding with an empty body means a back press has no effect on this screen.
     */
    override fun onBackPressed() {
        //nothing do on back pressed during thank you step
    }
}
