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
import com.sdk.getidlib.ui.features.document_type.PickImageDialogFragment
import com.sdk.getidlib.ui.features.guideline.FrontGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.PassportGuidelineFragment
import com.sdk.getidlib.ui.features.photo_document.LibraryDocumentFragment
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

    /** Consent first, as a host does; the library loads the countries while the user reads it. */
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
        run.waitUntil("documents") { chooser.radioGroup.childCount > 0 }
        return chooser
    }

    private fun ChoosingDocumentTypeFragment.countries(): List<String> {
        val adapter = EditSpinner::class.java.getDeclaredField("adapter").apply { isAccessible = true }.get(eSField) as ListAdapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    private fun ChoosingDocumentTypeFragment.documents() =
        (0 until radioGroup.childCount).map { radioGroup.getChildAt(it) as RadioButton }

    @Test
    fun defaultAndCountryDocumentsThenCameraOrGallery() {
        val chooser = openChooser(mapOf(
            listOf("default") to listOf(DocumentEnum.PASSPORT),
            listOf("DE") to listOf(DocumentEnum.ID_CARD, DocumentEnum.DRIVING_LICENCE)
        ))
        assertEquals(listOf("France", "Germany", "United Kingdom", "United States"), chooser.countries())
        // The phone's country is preselected.
        assertEquals("United States", chooser.eSField.text.toString())
        assertEquals(listOf("Passport"), chooser.documents().map { it.text })

        chooser.eSField.setText("Germany")
        assertEquals(listOf("ID card", "Driver's license"), chooser.documents().map { it.text })
        assertFalse(chooser.tvAccept.isEnabled)
        chooser.documents()[0].performClick()
        assertTrue(chooser.tvAccept.isEnabled)

        chooser.tvAccept.performClick()
        run.waitUntil("pick image dialog") { chooser.childFragmentManager.fragments.any { it is PickImageDialogFragment } }
        val dialog = chooser.childFragmentManager.fragments.filterIsInstance<PickImageDialogFragment>().single()
        dialog.requireView().click(R.id.document_image_camera)
        run.waitForScreen<FrontGuidelineFragment>()
        run.activity.onBackPressed()
        val again = run.waitForScreen<ChoosingDocumentTypeFragment>()
        run.waitUntil("documents") { again.radioGroup.childCount > 0 }
        println("AGAIN " + again.eSField.text + " " + again.documents().map { it.text to it.isChecked } + " " + again.tvAccept.isEnabled)
        again.tvAccept.performClick()
        run.waitUntil("pick image dialog") { again.childFragmentManager.fragments.any { it is PickImageDialogFragment } }
        again.childFragmentManager.fragments.filterIsInstance<PickImageDialogFragment>().single().requireView().click(R.id.document_image_camera)
        runCatching { run.waitUntil("x", 1000) { false } }
        println("SCREEN " + run.screen())
    }
}
