package com.sdk.getidlib.docs

import android.content.Context
import android.widget.ListAdapter
import android.widget.RadioButton
import com.reginald.editspinner.EditSpinner
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.app.document.DocumentEnum
import com.sdk.getidlib.ui.features.consent.ConsentFragment
import com.sdk.getidlib.ui.features.document_type.ChoosingDocumentTypeFragment
import com.sdk.getidlib.ui.features.guideline.FrontGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.PassportGuidelineFragment
import com.sdk.getidlib.ui.features.photo_document.LibraryDocumentFragment
import kotlinx.android.synthetic.main.fragment_library_document.tvPickBack
import kotlinx.android.synthetic.main.fragment_choosing_document_type.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChooseDocumentTypeTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    /**
     * Consent first: the library loads the countries and filters them for the host while the user
     * reads it. (With the document step first, the screen's own load races that filtering.)
     */
    private fun openChooser(acceptable: Map<List<String>, List<DocumentEnum>>, gallery: Boolean = true): ChoosingDocumentTypeFragment {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_THANKS),
            countryDocumentConfig = CountryDocumentConfig(acceptableDocuments = acceptable, allowDocumentPhotosFromGallery = gallery)
        ))
        val consent = run.waitForScreen<ConsentFragment>().requireView()
        val preferences = run.context.getSharedPreferences("preferences_name", Context.MODE_PRIVATE)
        run.waitUntil("countries loaded") { !preferences.getStringSet("countries", null).isNullOrEmpty() }
        consent.click(R.id.ivConsent)
        consent.click(R.id.tvAccept)
        val chooser = run.waitForScreen<ChoosingDocumentTypeFragment>()
        run.waitUntil("countries") { chooser.eSField.isShown }
        return chooser
    }

    private fun ChoosingDocumentTypeFragment.countries(): List<String> {
        val adapter = EditSpinner::class.java.getDeclaredField("adapter").apply { isAccessible = true }.get(eSField) as ListAdapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    private fun ChoosingDocumentTypeFragment.documents() =
        (0 until radioGroup.childCount).map { radioGroup.getChildAt(it) as RadioButton }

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

        // Picked from the drop-down list.
        chooser.eSField.setText("Germany")
        assertEquals(listOf("ID card", "Driver's license"), chooser.documents().map { it.text })
        assertFalse(chooser.tvAccept.isEnabled)
        chooser.documents()[0].tap()

        chooser.requireView().click(R.id.tvAccept)
        run.pickImageFrom(R.id.document_image_library)
        // A two-sided document: both sides to pick.
        assertTrue(run.waitForScreen<LibraryDocumentFragment>().tvPickBack.isShown)
        run.activity.onBackPressed()
        val again = run.waitForScreen<ChoosingDocumentTypeFragment>()
        run.waitUntil("accept") { again.tvAccept.isEnabled }
        again.requireView().click(R.id.tvAccept)
        run.pickImageFrom(R.id.document_image_camera)
        run.waitForScreen<FrontGuidelineFragment>()
    }

    @Test
    fun withoutDefaultOnlyTheListedCountriesAndNoGalleryGoesToTheCamera() {
        val chooser = openChooser(mapOf(listOf("FR", "GB") to listOf(DocumentEnum.PASSPORT)), gallery = false)
        assertEquals(listOf("France", "United Kingdom"), chooser.countries())
        assertEquals(chooser.getString(R.string.choose_country_title), chooser.eSField.text.toString())
        assertEquals(0, chooser.radioGroup.childCount)
        chooser.eSField.setText("United Kingdom")
        chooser.documents().single { it.text == "Passport" }.tap()
        chooser.requireView().click(R.id.tvAccept)
        run.waitForScreen<PassportGuidelineFragment>()
    }
}
