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

    private val lightDesign = DesignColorSchema(primaryColorHex = "#102030", primaryDarkColorHex = "#0A0B0C", isLightTheme = true)

    private fun BaseGuidelineFragment.rules(): List<String> {
        val list = requireView().findViewById<RecyclerView>(R.id.rulesList)
        return (0 until list.childCount).map { (list.getChildAt(it).findViewById<TextView>(R.id.tv_guideline_rule)).text.toString() }
    }

    private fun BaseGuidelineFragment.svg(): String? =
        shadowOf(requireView().findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data

    @Test
    fun documentGuidelineShowsRulesAndTheRecolouredImage() {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_THANKS),
            countryDocumentConfig = CountryDocumentConfig(interactiveDocumentStep = true, allowDocumentPhotosFromGallery = false),
            design = lightDesign
        ))
        val guideline = run.waitForScreen<FrontGuidelineFragment>()
        println("RULES " + guideline.rules())
        val svg = guideline.svg()!!
        println("SVG " + svg.take(300))
        assertTrue(svg.contains("rgb(16,32,48)"))
        assertTrue(svg.contains("rgb(10,11,12)"))
        assertFalse(svg.contains("rgb(156,119,224)"))
        guideline.requireView().click(R.id.ivGuidelineNext)
        run.waitForScreen<FrontPhotoDocumentFragment>()
    }

    @Test
    fun selfieGuideline() {
        run = HostRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_SELFIE, FlowScreens.SCREEN_THANKS), design = lightDesign.apply { isLightTheme = false }))
        val guideline = run.waitForScreen<SelfieGuidelineFragment>()
        println("RULES " + guideline.rules())
        println("SVG " + guideline.svg()?.take(200))
        guideline.requireView().click(R.id.tvGuidelineNext)
        run.waitForScreen<SelfieFragment>()
    }
}
