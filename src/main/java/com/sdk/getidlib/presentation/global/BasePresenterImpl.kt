package com.sdk.getidlib.presentation.global

import androidx.fragment.app.FragmentActivity
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.flow.FlowScreenPositionState
import com.sdk.getidlib.model.data.repository.events.EventsRepository
import com.sdk.getidlib.model.data.repository.flow.FlowRepository
import com.sdk.getidlib.ui.dialog.message.MessageDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import ru.terrakok.cicerone.android.support.SupportAppScreen

/**
 * Base of every presenter: the flow position, the screen events, the design and the navigation
 * shared by all screens. Requests and timers run in [presenterScope], on the main thread, and stop
 * with the screen.
 */
abstract class BasePresenterImpl<V : BaseContract.View> : BaseContract.Presenter<V> {

    /** Key of this screen in the flow; null for screens that don't move the flow position. */
    open var flowScreen: String? = null
    open var formTitleScreen: String? = null
    /** Name under which the screen's events go to the server and the host. */
    open var eventScreenName: String? = null

    /**
     * GetIDFactory.di must be set by the first read. The repository is then kept for the
     * presenter's life.
     */
    open val flowRepository: FlowRepository by lazy { GetIDFactory.di!!.repository.flowRepository() }
    val eventsRepository: EventsRepository by lazy { GetIDFactory.di!!.repository.eventsRepository() }
    /**
     * Invoking FlowRouterProvider looks the router up. The lazy keeps the first result for this
     * presenter.
     */
    private val router by lazy { FlowRouterProvider() }

    /**
     * SupervisorJob keeps one failing request from cancelling the others. Only children are
     * cancelled later, so the scope stays usable.
     */
    val presenterScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var designColorSchema: DesignColorSchema? = null
    var stateButtonAgree: FlowScreenPositionState? = null

    /**
     * initAgreeButtonTitle reads stateButtonAgree, so it must follow initStateButtonAgree.
     */
    override fun onStart() {
        updateCurrentFlowScreen()
        initStateButtonAgree()
        initAgreeButtonTitle()
        // The server may answer that the record already exists; then the dialog is shown instead.
        eventScreenName?.let { eventsRepository.sendStatusOpenedScreen(it) { showDialogEaAlreadyExists() } }
    }

    /**
     * Running requests and timers stop, but the scope itself is not cancelled, so the screen can
     * start again.
     */
    override fun onStop() {
        presenterScope.coroutineContext.cancelChildren()
    }

    override fun onPause() {
        presenterScope.coroutineContext.cancelChildren()
    }

    override fun onBackPressed() {
        eventScreenName?.let { eventsRepository.sendStatusGoBackScreen(it) { showDialogEaAlreadyExists() } }
        back()
    }

    /**
     * Completes the screen, then goes on as the flow position says: to the next screen, to the
     * upload before the last screen, or out of the flow after the last one.
     */
    override fun onClickAgree() {
        eventScreenName?.let { eventsRepository.sendStatusLeavedScreen(it) { showDialogEaAlreadyExists() } }
        // Null when onStart has not run; that case goes to the next screen.
        when (stateButtonAgree) {
            FlowScreenPositionState.NEXT_LAST -> router.navigateToLoadingScreen()
            FlowScreenPositionState.CURRENT_LAST -> exit()
            else -> navigateToNextFlowScreen()
        }
    }

    override fun onClickTermsOfUse() {
        navigateTo(Screens.ExternalBrowserFlow(getLegalUrl("terms-of-use")))
    }

    override fun onClickPrivacyPolicy() {
        navigateTo(Screens.ExternalBrowserFlow(getLegalUrl("privacy-policy")))
    }

    fun setDesignColorSchema() {
        designColorSchema = GetIDFactory.di!!.repository.setupRepository().getDesign()
        designColorSchema?.let { view.setDesignColorSchema(it) }
    }

    fun initStateButtonAgree() {
        stateButtonAgree = router.getAgreeButtonState()
    }

    open fun initAgreeButtonTitle() {
        if (stateButtonAgree == FlowScreenPositionState.NEXT_LAST ||
            stateButtonAgree == FlowScreenPositionState.CURRENT_LAST
        ) {
            // The title changes only at the last positions; otherwise the screen keeps its own
            // title.
            view.setAgreeButtonTitle(getStringRes(R.string.finish))
        }
    }

    fun updateCurrentFlowScreen() {
        // Screens without a flow key leave both the position and the form title as they are.
        flowScreen?.let {
            flowRepository.updateCurrentFlowScreen(it)
            // The form title is passed even when null.
            flowRepository.updateCurrentFormTitle(formTitleScreen)
        }
    }

    /**
     * Throws when the view has no context.
     */
    fun getStringRes(id: Int): String = view.getViewContext()!!.getString(id)

    fun navigateTo(screen: SupportAppScreen) = router.navigateTo(screen)

    fun navigateToNextFlowScreen() = router.navigateToNextFlowScreen()

    /** Leaves the flow. */
    fun exit() = router.finishChain()

    /** Goes one screen back; from the first screen this leaves the flow. */
    fun back() = router.exit()

    fun showDialogEaAlreadyExists() {
        (view.getViewContext() as? FragmentActivity)?.let {
            MessageDialog.newInstance(
                it.getString(R.string.ea_already_exists_title),
                it.getString(R.string.ea_already_exists_message)
            ).show(it.supportFragmentManager, MessageDialog::class.java.simpleName)
        }
    }

    /**
     * Trailing slashes are dropped, so "base/" and "base" both give "base/terms-of-use".
     */
    private fun getLegalUrl(page: String) =
        GetIDFactory.di!!.repository.setupRepository().getBaseUrl().trimEnd('/') + "/" + page
}
