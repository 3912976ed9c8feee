package com.sdk.getidlib.docs

import android.Manifest
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.view.View
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.ui.features.form.FormFieldsFragment
import com.sdk.getidlib.ui.features.nfc.NfcFragment
import com.sdk.getidlib.ui.features.photo_document.FrontPhotoDocumentFragment
import java.io.File
import javax.imageio.ImageIO
import kotlinx.android.synthetic.main.fragment_nfc.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ChipIsoDep::class])
class NfcTest {
    private lateinit var run: HostRun

    @Before
    fun device() {
        val app = RuntimeEnvironment.getApplication()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        ChipIsoDep.chip = null
        run.close()
    }

    /** The document step with the passport's zone read from its photo, up to the NFC screen. */
    private fun openNfc(vararg zone: String): NfcFragment {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_FORM, FlowScreens.SCREEN_THANKS),
            formConfig = FormConfig(formFields = mapOf("Personal" to arrayListOf(FormField(title = "Last name", name = "last")))),
            countryDocumentConfig = CountryDocumentConfig(allowDocumentPhotosFromGallery = false, isShowGuideline = false)
        ))
        run.chooseDocument("Passport")
        val front = run.waitForScreen<FrontPhotoDocumentFragment>()
        run.capture(front)
        front.recognize(*zone)
        front.requireView().click(R.id.tvUsePhoto)
        return run.waitForScreen<NfcFragment>()
    }

    /** Holds the document to the phone: the reader mode the activity enabled gets the tag. */
    private fun presentTag() {
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        shadowOf(NfcAdapter.getDefaultAdapter(run.activity)).dispatchTagDiscovered(tag)
    }

    /** Holds the document to the phone until the screen shows how the read went. */
    private fun NfcFragment.read(): Boolean {
        requireView().click(R.id.ivScanNfc)
        presentTag()
        run.waitUntil("chip read") { layout_scan_nfc_success.isShown || layout_scan_nfc_error.isShown }
        assertEquals(View.GONE, layout_pre_scan_nfc.visibility)
        return layout_scan_nfc_success.isShown && !layout_scan_nfc_error.isShown
    }

    @Test
    fun chipReadWithTheKeyFromTheZoneKeepsTheFace() {
        ChipIsoDep.chip = PassportChip(SPECIMEN_MRZ.joinToString(""), jpeg(120, 160), 120, 160)
        val nfc = openNfc(*SPECIMEN_MRZ.toTypedArray())
        assertTrue(nfc.read())
        val face = ImageIO.read(File(run.context.filesDir, "nfc-face"))
        assertEquals(120 to 160, face.width to face.height)
        nfc.requireView().click(R.id.tvScanNfcNext)
        run.waitForScreen<FormFieldsFragment>()
    }

    @Test
    fun aNumberMisreadWithOForZeroStillOpensTheChip() {
        ChipIsoDep.chip = PassportChip(SPECIMEN_MRZ.joinToString(""), jpeg(120, 160), 120, 160)
        assertTrue(openNfc(SPECIMEN_MRZ[0], SPECIMEN_MRZ[1].replaceFirst("902C3", "9O2C3")).read())
    }

    @Test
    fun anotherDocumentsChipRefusesTheKeyAndSkipGoesOn() {
        // The chip of a passport that expires a year later than the one photographed.
        ChipIsoDep.chip = PassportChip(SPECIMEN_MRZ.joinToString("").replace("1204159", "1304152"), jpeg(120, 160), 120, 160)
        val nfc = openNfc(*SPECIMEN_MRZ.toTypedArray())
        assertFalse(nfc.read())
        assertFalse(File(run.context.filesDir, "nfc-face").exists())
        nfc.requireView().click(R.id.tvSkipNfcError)
        run.waitForScreen<FormFieldsFragment>()
    }
}
