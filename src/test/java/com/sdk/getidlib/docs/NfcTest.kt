package com.sdk.getidlib.docs

import android.Manifest
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens.SCREEN_DOCUMENT
import com.sdk.getidlib.config.FlowScreens.SCREEN_FORM
import com.sdk.getidlib.config.FlowScreens.SCREEN_THANKS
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

/** Job 6: the chip of the document photographed, read over NFC. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ChipIsoDep::class])
class NfcTest {
    private lateinit var run: HostRun
    private val face = jpeg(120, 160)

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

    /** A passport photographed with its zone read, then held to the phone on the NFC screen. */
    private fun readChip(vararg zone: String): NfcFragment {
        run = HostRun(ConfigurationPreset(
            listOf(SCREEN_DOCUMENT, SCREEN_FORM, SCREEN_THANKS),
            FormConfig(formFields = mapOf("Personal" to arrayListOf(FormField(title = "Last name", name = "last")))),
            countryDocumentConfig = CountryDocumentConfig(allowDocumentPhotosFromGallery = false, isShowGuideline = false)
        ))
        run.chooseDocument("Passport")
        val front = run.waitForScreen<FrontPhotoDocumentFragment>()
        run.capture(front)
        front.recognize(*zone)
        front.requireView().click(R.id.tvUsePhoto)
        val nfc = run.waitForScreen<NfcFragment>()
        nfc.requireView().click(R.id.ivScanNfc)
        // The reader mode the activity enabled gets the tag.
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        shadowOf(NfcAdapter.getDefaultAdapter(run.activity)).dispatchTagDiscovered(tag)
        run.waitUntil("chip read") { nfc.layout_scan_nfc_success.isShown || nfc.layout_scan_nfc_error.isShown }
        assertFalse(nfc.layout_pre_scan_nfc.isShown)
        return nfc
    }

    @Test
    fun theKeyFromTheZoneOpensTheChipAndTheFaceIsKept() {
        ChipIsoDep.chip = PassportChip(SPECIMEN_MRZ.joinToString(""), face)
        val nfc = readChip(*SPECIMEN_MRZ.toTypedArray())
        assertTrue(nfc.layout_scan_nfc_success.isShown && !nfc.layout_scan_nfc_error.isShown)
        val saved = ImageIO.read(File(run.context.filesDir, "nfc-face"))
        assertEquals(120 to 160, saved.width to saved.height)
        nfc.tvScanNfcNext.tap()
        run.waitForScreen<FormFieldsFragment>()
    }

    @Test
    fun aNumberMisreadWithOForZeroStillOpensTheChip() {
        ChipIsoDep.chip = PassportChip(SPECIMEN_MRZ.joinToString(""), face)
        assertTrue(readChip(SPECIMEN_MRZ[0], SPECIMEN_MRZ[1].replace("902C3", "9O2C3")).layout_scan_nfc_success.isShown)
    }

    @Test
    fun anotherDocumentsChipRefusesTheKeyAndSkipGoesOn() {
        // The chip of a passport that expires a year later than the one photographed.
        ChipIsoDep.chip = PassportChip(SPECIMEN_MRZ.joinToString("").replace("1204159", "1304152"), face)
        val nfc = readChip(*SPECIMEN_MRZ.toTypedArray())
        assertTrue(nfc.layout_scan_nfc_error.isShown && !nfc.layout_scan_nfc_success.isShown)
        assertFalse(File(run.context.filesDir, "nfc-face").exists())
        nfc.tvSkipNfcError.tap()
        run.waitForScreen<FormFieldsFragment>()
    }
}
