/*
 * Presents the consent screen and keeps the checkbox state in ConsentRepository, not in the
 * presenter. onStart hides the toolbar, applies the colour scheme and draws the stored state. Each
 * toggle flips the stored value and redraws from the repository, so the icon and the accept button
 * stay in line with what is saved.
 */
package com.sdk.getidlib.presentation.features.consent

import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.app.flow.FlowScreenPositionState
import com.sdk.getidlib.model.data.repository.consent.ConsentRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

class ConsentPresenter(private val consentRepository: ConsentRepository) :
    BasePresenterImpl<ConsentContract.View>(), ConsentContract.Presenter {

    /**
     * Must be assigned before onStart runs, because it is lateinit.
     */
    override lateinit var view: ConsentContract.View
    override var flowScreen: String? = Screens.Consent.screenKey
    override var formTitleScreen: String? = null

    override var eventScreenName: String? = "consent"


    override fun onStart() {
        super.onStart()
        view.changeToolbarMode(ActionBarMode.HIDE)
        setDesignColorSchema()
        setupViewsState()
    }

    override fun initAgreeButtonTitle() {
        // When the next screen is not the last, the agree button shows i_agree. Every other
        // position keeps the base class title.
        if (stateButtonAgree == FlowScreenPositionState.NEXT_IS_NOT_LAST) {
            view.setAgreeButtonTitle(getStringRes(R.string.i_agree))
        } else {
            super.initAgreeButtonTitle()
        }
    }

    override fun changeConsentState() {
        // Reads the state and writes its negation, so true becomes false and back again. The
        // redraw then reads the repository again.
        val previousConsentState = consentRepository.getCheckBoxConsentState()
        consentRepository.onUpdateCheckBoxConsentState(!previousConsentState)
        setupViewsState()
    }

    private fun setupViewsState() {
        val actualConsentState = consentRepository.getCheckBoxConsentState()
        view.changeConsentStateIcon(actualConsentState)
        view.changeAcceptButtonState(actualConsentState)
    }

}
