package com.sdk.getidlib.flow

import android.view.View
import android.widget.TextView
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.ui.features.consent.ConsentFragment
import com.sdk.getidlib.ui.features.form.FormFieldsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * One form screen with two titles, so agree shows the form once per title.
     */
    private val run = HostRun(
        ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_FORM, FlowScreens.SCREEN_THANKS),
            formConfig = FormConfig(
                formFields = mapOf(
                    "Address" to arrayListOf(FormField(title = "Street", name = "street", value = "Main 1")),
                    "Employer" to arrayListOf(FormField(title = "Company", name = "company", value = "Acme"))
                )
            )
        )
    )

    @After
    fun tearDown() = run.close()

    @Test
    fun agreeGoesOnePerFormTitleAndBackGoesBackThenLeavesFromTheFirstScreen() {
        val consent = run.waitForScreen<ConsentFragment>()
        consent.requireView().findViewById<View>(R.id.ivConsent).performClick()
        agree(consent)
        agree(waitForForm("Address"))
        waitForForm("Employer")

        // Back from the second form goes to the first.
        run.activity.onBackPressed()
        // Back on the first form, agree goes to the second again.
        agree(waitForForm("Address"))
        waitForForm("Employer")
        run.activity.onBackPressed()
        waitForForm("Address")
        run.activity.onBackPressed()
        run.waitForScreen<ConsentFragment>()
        // Back on the first screen leaves the flow.
        run.activity.onBackPressed()
        run.waitUntil("on-stop") { run.events.any { it.eventCommon?.event == "on-stop" } }
        assertTrue(run.activity.isFinishing)

        val goBack = run.events.mapNotNull { it.eventScreen }.filter { it.stepPhase == "go-back" }.map { it.name }
        // Only the three backs from forms count as go-back; leaving from consent does not.
        assertEquals(listOf("form", "form", "form"), goBack)
        run.waitUntil("go-back at the server") { run.server.events.count { it.stepPhase == "go-back" } == 3 }
    }

    private fun waitForForm(title: String): FormFieldsFragment {
        // The same fragment class shows both titles, so the toolbar title tells which one is up.
        run.waitUntil("form $title") {
            (run.screen() as? FormFieldsFragment)?.isResumed == true &&
                run.activity.findViewById<TextView>(R.id.tvToolbarTitle).text.toString() == title
        }
        return run.screen() as FormFieldsFragment
    }

    private fun agree(screen: androidx.fragment.app.Fragment) {
        screen.requireView().findViewById<View>(R.id.tvAccept).performClick()
    }
}
