package com.sdk.getidlib.flow

import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.app.di.DI
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.flow.FlowScreenPositionState
import com.sdk.getidlib.model.app.flow.FlowScreenPositionState.CURRENT_LAST
import com.sdk.getidlib.model.app.flow.FlowScreenPositionState.EMPTY_FLOW
import com.sdk.getidlib.model.app.flow.FlowScreenPositionState.NEXT_IS_NOT_LAST
import com.sdk.getidlib.model.app.flow.FlowScreenPositionState.NEXT_LAST
import com.sdk.getidlib.model.app.flow.FlowScreenPositionState.NOT_INITIALIZED
import com.sdk.getidlib.model.app.navigation.ScreenFlowItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.terrakok.cicerone.Navigator
import ru.terrakok.cicerone.commands.Back
import ru.terrakok.cicerone.commands.BackTo
import ru.terrakok.cicerone.commands.Command
import ru.terrakok.cicerone.commands.Forward

/** The agree button's state and the screen the router opens next, at each position of a flow. */
@RunWith(RobolectricTestRunner::class)
class FlowRulesTest {
    /**
     * Set globally for the library; tearDown clears it so no later test sees this instance.
     */
    private val di = DI(RuntimeEnvironment.getApplication()).also { GetIDFactory.di = it }
    private val flow = di.repository.flowRepository()
    private val router = di.ciceroneNavigation.router()
    private val opened = mutableListOf<String>()

    init {
        // Forward records the opened screen, BackTo records "leave", and Back is ignored.
        di.ciceroneNavigation.navigatorHolder().setNavigator(object : Navigator {
            override fun applyCommands(commands: Array<Command>?) {
                commands.orEmpty().forEach {
                    when (it) {
                        is Forward -> opened += it.screen.screenKey
                        is BackTo -> opened += "leave"
                        is Back -> Unit
                    }
                }
            }
        })
    }

    @After
    fun tearDown() {
        GetIDFactory.di = null
    }

    private val consent = item(Screens.Consent.screenKey)
    private val selfie = item(Screens.Selfie.screenKey)
    private val liveness = item(Screens.LivenessCheck.screenKey)
    private val thankYou = item(Screens.ThankYou.screenKey)

    private fun item(name: String, formTitle: String? = null) = ScreenFlowItem(name, true, formTitle = formTitle)

    /** Stands the flow on [current] and returns the agree state and what the next screen step opens. */
    private fun next(screens: List<ScreenFlowItem>, current: ScreenFlowItem?): Pair<FlowScreenPositionState, List<String>> {
        // The flow goes in first, then the current screen and its form title, which the state
        // depends on.
        flow.onUpdateFlows(screens)
        flow.updateCurrentFlowScreen(current?.name)
        flow.updateCurrentFormTitle(current?.formTitle)
        // Keeps only the commands of this one step.
        opened.clear()
        // Read before navigating, so the state describes the position given, not the next one.
        val state = router.getAgreeButtonState()
        router.navigateToNextFlowScreen()
        return state to opened.toList()
    }

    @Test
    fun eachPositionGivesItsStateAndNextScreen() {
        val flowWithThanks = listOf(consent, selfie, liveness, thankYou)
        // An empty flow opens nothing.
        assertEquals(EMPTY_FLOW to emptyList<String>(), next(emptyList(), null))
        // With no current screen the step opens the first one.
        assertEquals(NOT_INITIALIZED to listOf(consent.name), next(flowWithThanks, null))
        assertEquals(NEXT_IS_NOT_LAST to listOf(liveness.name), next(flowWithThanks, selfie))
        assertEquals(NEXT_LAST to listOf(thankYou.name), next(flowWithThanks, liveness))
        assertEquals(CURRENT_LAST to listOf("leave"), next(flowWithThanks, thankYou))
        // Without thank-you the last screen still uploads first, then the flow is left.
        assertEquals(NEXT_LAST to listOf("leave"), next(listOf(consent, selfie), selfie))
    }

    @Test
    fun theLoadingScreenGoesInBeforeThankYouAndFormScreensFollowTheirTitles() {
        flow.onUpdateFlows(listOf(consent, thankYou))
        flow.updateCurrentFlowScreen(consent.name)
        // Loading goes into the active flow just before thank-you, and the router opens it.
        router.navigateToLoadingScreen()
        assertEquals(listOf(Screens.Loading.screenKey), opened)
        assertEquals(listOf(consent.name, Screens.Loading.screenKey, thankYou.name), flow.activeFlows.map { it.name })
        // From Loading, thank-you is next and last.
        assertEquals(NEXT_LAST to listOf(thankYou.name), next(flow.activeFlows, flow.activeFlows[1]))

        // Both form items share one screen key and differ only by title.
        val forms = listOf(item(Screens.Form.screenKey, "Address"), item(Screens.Form.screenKey, "Employer"), thankYou)
        assertEquals(NEXT_IS_NOT_LAST to listOf(Screens.Form.screenKey), next(forms, forms[0]))
        // Stepping from the first form sets the title of the form opened next.
        assertEquals("Employer", Screens.Form.formTitle)
        assertEquals(NEXT_LAST to listOf(thankYou.name), next(forms, forms[1]))
    }
}
