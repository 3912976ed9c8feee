package com.sdk.getidlib.docs

import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.ui.features.guideline.BaseGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.FrontGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.SelfieGuidelineFragment
import com.sdk.getidlib.ui.features.photo_document.FrontPhotoDocumentFragment
import com.sdk.getidlib.ui.features.selfie.SelfieFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuidelineTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    private fun BaseGuidelineFragment.rules(): List<String> {
        val list = requireView().findViewById<RecyclerView>(R.id.rulesList)
        return (0 until list.childCount).map { (list.getChildAt(it).findViewById<TextView>(R.id.tv_guideline_rule)).text.toString() }
    }

    private fun BaseGuidelineFragment.svg(): String? =
        shadowOf(requireView().findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data

    @Test
    fun documentGuidelineShowsTheRulesAndTheImageInTheDesignsColours() {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_THANKS),
            countryDocumentConfig = CountryDocumentConfig(interactiveDocumentStep = true, allowDocumentPhotosFromGallery = false),
            design = DesignColorSchema(primaryColorHex = "#102030", primaryDarkColorHex = "#0A0B0C", isLightTheme = true)
        ))
        val guideline = run.waitForScreen<FrontGuidelineFragment>()
        assertEquals(listOf("Avoid glare", "Make sure the photo is not blurred", "Keep the whole document in the frame"), guideline.rules())
        val svg = guideline.svg()!!
        assertEquals(3, svg.split("rgb(16,32,48)").size - 1)
        assertTrue(svg.contains("rgb(10,11,12)"))
        assertFalse(svg.contains("rgb(156,119,224)") || svg.contains("rgb(28,19,65)"))
        guideline.requireView().click(R.id.ivGuidelineNext)
        run.waitForScreen<FrontPhotoDocumentFragment>()
    }

    @Test
    fun selfieGuidelineKeepsItsColoursInADarkDesignAndLeadsToTheSelfie() {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_SELFIE, FlowScreens.SCREEN_THANKS),
            design = DesignColorSchema(primaryColorHex = "#102030", primaryDarkColorHex = "#0A0B0C")
        ))
        val guideline = run.waitForScreen<SelfieGuidelineFragment>()
        assertEquals(listOf("Avoid glare", "No other people in the frame"), guideline.rules())
        assertEquals(guideline.requireContext().assets.open("selfie-mobile.svg").reader().readText(), guideline.svg())
        guideline.requireView().click(R.id.tvGuidelineNext)
        run.waitForScreen<SelfieFragment>()
    }
}
