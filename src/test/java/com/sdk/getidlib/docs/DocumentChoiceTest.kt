package com.sdk.getidlib.docs

import android.content.Context
import android.webkit.WebView
import android.widget.ListAdapter
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.reginald.editspinner.EditSpinner
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.FlowScreens.SCREEN_DOCUMENT
import com.sdk.getidlib.config.FlowScreens.SCREEN_THANKS
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.app.document.DocumentEnum
import com.sdk.getidlib.ui.features.consent.ConsentFragment
import com.sdk.getidlib.ui.features.document_type.ChoosingDocumentTypeFragment
import com.sdk.getidlib.ui.features.document_type.PickDocumentImageFragment
import com.sdk.getidlib.ui.features.guideline.BaseGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.FrontGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.PassportGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.SelfieGuidelineFragment
import com.sdk.getidlib.ui.features.photo_document.FrontPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.LibraryDocumentFragment
import com.sdk.getidlib.ui.features.selfie.SelfieFragment
import kotlinx.android.synthetic.main.activity_get_id.tvToolbarTitle
import kotlinx.android.synthetic.main.fragment_choosing_document_type.*
import kotlinx.android.synthetic.main.fragment_library_document.tvPickBack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-3: the document type, the camera-or-gallery choice and the guidelines. */
@RunWith(RobolectricTestRunner::class)
class DocumentChoiceTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    /**
     * Consent comes first: the library loads the countries and filters them for the host while
     * the user reads it. (With the document step first, the screen's own load races that filter.)
     */
    private fun openChooser(acceptable: Map<List<String>, List<DocumentEnum>>, gallery: Boolean = true): ChoosingDocumentTypeFragment {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_CONSENT, SCREEN_DOCUMENT, SCREEN_THANKS),
            countryDocumentConfig = CountryDocumentConfig(acceptableDocuments = acceptable, allowDocumentPhotosFromGallery = gallery)
        ))
        val consent = run.waitForScreen<ConsentFragment>().requireView()
        val preferences = run.context.getSharedPreferences("preferences_name", Context.MODE_PRIVATE)
        run.waitUntil("countries loaded") { !preferences.getStringSet("countries", null).isNullOrEmpty() }
        consent.click(R.id.ivConsent)
        consent.click(R.id.tvAccept)
        return run.waitForScreen<ChoosingDocumentTypeFragment>().also { run.waitUntil("countries") { it.eSField.isShown } }
    }

    private fun ChoosingDocumentTypeFragment.countries(): List<String> {
        val adapter = EditSpinner::class.java.getDeclaredField("adapter").apply { isAccessible = true }.get(eSField) as ListAdapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    private fun ChoosingDocumentTypeFragment.documents() = (0 until radioGroup.childCount).map { radioGroup.getChildAt(it) as RadioButton }

    @Test
    fun defaultAndCountryDocumentsThenGalleryOrCamera() {
        val chooser = openChooser(mapOf(
            listOf("default") to listOf(DocumentEnum.PASSPORT),
            listOf("DE") to listOf(DocumentEnum.ID_CARD, DocumentEnum.DRIVING_LICENCE)
        ))
        assertEquals(listOf("France", "Germany", "United Kingdom", "United States"), chooser.countries())
        // The phone's country comes preselected.
        assertEquals("United States", chooser.eSField.text.toString())
        assertEquals(listOf("Passport"), chooser.documents().map { it.text })
        // As the drop-down list sets a picked country.
        chooser.eSField.setText("Germany")
        assertEquals(listOf("ID card", "Driver's license"), chooser.documents().map { it.text })
        assertFalse(chooser.tvAccept.isEnabled)
        chooser.documents()[0].tap()
        chooser.tvAccept.tap()
        run.pickImageFrom(R.id.document_image_library)
        // A two-sided document: both sides to pick.
        assertTrue(run.waitForScreen<LibraryDocumentFragment>().tvPickBack.isShown)
        run.activity.onBackPressed()
        val again = run.waitForScreen<ChoosingDocumentTypeFragment>()
        run.waitUntil("accept") { again.tvAccept.isEnabled }
        again.tvAccept.tap()
        run.pickImageFrom(R.id.document_image_camera)
        run.waitForScreen<FrontGuidelineFragment>()
    }

    @Test
    fun withoutDefaultOnlyTheListedCountriesAndWithoutGalleryTheCamera() {
        val chooser = openChooser(mapOf(listOf("FR", "GB") to listOf(DocumentEnum.PASSPORT)), gallery = false)
        assertEquals(listOf("France", "United Kingdom"), chooser.countries())
        assertEquals(chooser.getString(R.string.choose_country_title), chooser.eSField.text.toString())
        assertEquals(0, chooser.radioGroup.childCount)
        chooser.eSField.setText("United Kingdom")
        chooser.documents().single { it.text == "Passport" }.tap()
        chooser.tvAccept.tap()
        run.waitForScreen<PassportGuidelineFragment>()
    }

    @Test
    fun interactiveStepPicksGalleryOrCamera() {
        run = HostRun(ConfigurationPreset(listOf(SCREEN_DOCUMENT, SCREEN_THANKS), countryDocumentConfig = CountryDocumentConfig(interactiveDocumentStep = true)))
        run.waitForScreen<PickDocumentImageFragment>().requireView().click(R.id.tvPickDocumentFromGallery)
        run.waitForScreen<LibraryDocumentFragment>()
        run.activity.onBackPressed()
        // The document isn't known yet: the camera opens on the passport guideline, titled for any document.
        run.waitForScreen<PickDocumentImageFragment>().requireView().click(R.id.ivPickDocumentFromCamera)
        val guideline = run.waitForScreen<PassportGuidelineFragment>()
        assertEquals(guideline.getString(R.string.screen_title_document_photo), run.activity.tvToolbarTitle.text)
        guideline.requireView().click(R.id.tvGuidelineNext)
        run.waitForScreen<FrontPhotoDocumentFragment>()
    }

    private fun BaseGuidelineFragment.rules(): List<String> = requireView().findViewById<RecyclerView>(R.id.rulesList)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_guideline_rule).text.toString() } }

    private fun BaseGuidelineFragment.svg(): String? = shadowOf(requireView().findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data

    @Test
    fun guidelineShowsTheRulesAndTheImageInALightDesignsColours() {
        run = HostRun(ConfigurationPreset(
            listOf(SCREEN_DOCUMENT, SCREEN_THANKS),
            countryDocumentConfig = CountryDocumentConfig(interactiveDocumentStep = true, allowDocumentPhotosFromGallery = false),
            design = DesignColorSchema(primaryColorHex = "#102030", primaryDarkColorHex = "#0A0B0C", isLightTheme = true)
        ))
        // Without the gallery the interactive step starts on the camera's guideline.
        val guideline = run.waitForScreen<FrontGuidelineFragment>()
        assertEquals(guideline.getString(R.string.screen_title_document_photo), run.activity.tvToolbarTitle.text)
        assertEquals(listOf("Avoid glare", "Make sure the photo is not blurred", "Keep the whole document in the frame"), guideline.rules())
        val svg = guideline.svg()!!
        assertEquals(3, svg.split("rgb(16,32,48)").size - 1)
        assertTrue(svg.contains("rgb(10,11,12)"))
        assertFalse(svg.contains("rgb(156,119,224)") || svg.contains("rgb(28,19,65)"))
        guideline.requireView().click(R.id.ivGuidelineNext)
        run.waitForScreen<FrontPhotoDocumentFragment>()
    }

    @Test
    fun selfieGuidelineKeepsItsColoursInADarkDesign() {
        run = HostRun(ConfigurationPreset(listOf(FlowScreens.SCREEN_SELFIE, SCREEN_THANKS), design = DesignColorSchema(primaryColorHex = "#102030", primaryDarkColorHex = "#0A0B0C")))
        val guideline = run.waitForScreen<SelfieGuidelineFragment>()
        assertEquals(listOf("Avoid glare", "No other people in the frame"), guideline.rules())
        assertEquals(guideline.requireContext().assets.open("selfie-mobile.svg").reader().readText(), guideline.svg())
        guideline.requireView().click(R.id.tvGuidelineNext)
        run.waitForScreen<SelfieFragment>()
    }
}
