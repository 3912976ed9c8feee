package com.sdk.getidlib.docs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.webkit.WebView
import android.widget.ListAdapter
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.vision.text.RecognizedBlock
import com.google.android.gms.vision.text.TextBlock
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size
import com.reginald.editspinner.EditSpinner
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.FlowScreens.SCREEN_DOCUMENT
import com.sdk.getidlib.config.FlowScreens.SCREEN_FORM
import com.sdk.getidlib.config.FlowScreens.SCREEN_THANKS
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.app.document.DocumentEnum
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.stubs.StandInServer
import com.sdk.getidlib.ui.features.document_type.ChoosingDocumentTypeFragment
import com.sdk.getidlib.ui.features.document_type.PickDocumentImageFragment
import com.sdk.getidlib.ui.features.document_type.PickImageDialogFragment
import com.sdk.getidlib.ui.features.form.FormFieldsFragment
import com.sdk.getidlib.ui.features.guideline.BackGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.BaseGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.FrontGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.PassportGuidelineFragment
import com.sdk.getidlib.ui.features.nfc.NfcFragment
import com.sdk.getidlib.ui.features.photo_document.BackPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.FrontPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.LibraryDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.PhotoDocumentFragment
import com.sdk.getidlib.ui.features.thank_you.ThankYouFragment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.android.synthetic.main.activity_get_id.flLoading
import kotlinx.android.synthetic.main.activity_get_id.tvToolbarTitle
import kotlinx.android.synthetic.main.fragment_choosing_document_type.*
import kotlinx.android.synthetic.main.fragment_library_document.tvPickBack
import kotlinx.android.synthetic.main.fragment_library_document.tvPickFront
import kotlinx.android.synthetic.main.fragment_nfc.*
import kotlinx.android.synthetic.main.fragment_photo_document.*
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

/** The document step as a host runs it; the camera, text recognizer and chip hand over what a test made. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ChipIsoDep::class])
class DocumentStepTest {
    private lateinit var run: HostRun

    @Before
    fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    @After
    fun tearDown() = run.close()

    private fun start(vararg screens: com.sdk.getidlib.config.FlowScreens, documents: CountryDocumentConfig = CountryDocumentConfig(),
                      form: FormConfig = FormConfig(), design: DesignColorSchema? = null) {
        run = HostRun(ConfigurationPreset(screens.toList(), form, countryDocumentConfig = documents, design = design))
    }

    /** A user's tap: on a shown, enabled view only. */
    private fun View.tap() {
        check(isShown && isEnabled) { "$this can't be tapped" }
        performClick()
    }

    private fun View.click(id: Int) = findViewById<View>(id).tap()

    private fun jpeg(width: Int, height: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    private fun openChooser(acceptable: Map<List<String>, List<DocumentEnum>>): ChoosingDocumentTypeFragment {
        start(SCREEN_DOCUMENT, SCREEN_THANKS, documents = CountryDocumentConfig(acceptableDocuments = acceptable))
        return run.waitForScreen<ChoosingDocumentTypeFragment>().also { run.waitUntil("countries") { it.eSField.isShown } }
    }

    private fun ChoosingDocumentTypeFragment.countries(): List<String> {
        val adapter = EditSpinner::class.java.getDeclaredField("adapter").apply { isAccessible = true }.get(eSField) as ListAdapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    private fun ChoosingDocumentTypeFragment.documents() = (0 until radioGroup.childCount).map { radioGroup.getChildAt(it) as RadioButton }

    /** Picks a document of the preselected country and goes on. */
    private fun chooseDocument(title: String) {
        val chooser = run.waitForScreen<ChoosingDocumentTypeFragment>()
        run.waitUntil("documents") { chooser.radioGroup.childCount > 0 }
        chooser.documents().first { it.text == title }.tap()
        chooser.tvAccept.tap()
    }

    /** Answers the camera-or-gallery dialog of the document type screen. */
    private fun pickImageFrom(option: Int) {
        val manager = run.screen()!!.childFragmentManager
        run.waitUntil("pick image dialog") { manager.fragments.any { it is PickImageDialogFragment } }
        manager.fragments.first { it is PickImageDialogFragment }.requireView().click(option)
    }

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
        chooser.eSField.setText("Germany")
        assertEquals(listOf("ID card", "Driver's license"), chooser.documents().map { it.text })
        assertFalse(chooser.tvAccept.isEnabled)
        chooser.documents()[0].tap()
        chooser.tvAccept.tap()
        pickImageFrom(R.id.document_image_library)
        // A two-sided document: both sides to pick.
        assertTrue(run.waitForScreen<LibraryDocumentFragment>().tvPickBack.isShown)
        run.activity.onBackPressed()
        val again = run.waitForScreen<ChoosingDocumentTypeFragment>()
        run.waitUntil("accept") { again.tvAccept.isEnabled }
        again.tvAccept.tap()
        pickImageFrom(R.id.document_image_camera)
        run.waitForScreen<FrontGuidelineFragment>()
    }

    private inline fun <reified T : BaseGuidelineFragment> next() = run.waitForScreen<T>().requireView().click(R.id.tvGuidelineNext)

    private fun BaseGuidelineFragment.rules(): List<String> = requireView().findViewById<RecyclerView>(R.id.rulesList)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_guideline_rule).text.toString() } }

    private fun BaseGuidelineFragment.svg(): String? = shadowOf(requireView().findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data

    @Test
    fun interactiveCameraGuidelineInALightDesign() {
        start(SCREEN_DOCUMENT, SCREEN_THANKS, documents = CountryDocumentConfig(interactiveDocumentStep = true),
            design = DesignColorSchema(primaryColorHex = "#102030", primaryDarkColorHex = "#0A0B0C", isLightTheme = true))
        run.waitForScreen<PickDocumentImageFragment>().requireView().click(R.id.ivPickDocumentFromCamera)
        // The document isn't known yet: the passport guideline, titled for any document.
        val guideline = run.waitForScreen<PassportGuidelineFragment>()
        assertEquals(guideline.getString(R.string.screen_title_document_photo), run.activity.tvToolbarTitle.text)
        assertEquals(listOf("Avoid glare", "Make sure the photo is not blurred", "Keep the whole document in the frame"), guideline.rules())
        val svg = guideline.svg()!!
        assertEquals(3, svg.split("rgb(16,32,48)").size - 1)
        assertTrue(svg.contains("rgb(10,11,12)") && !svg.contains("rgb(156,119,224)") && !svg.contains("rgb(28,19,65)"))
        guideline.requireView().click(R.id.ivGuidelineNext)
        run.waitForScreen<FrontPhotoDocumentFragment>()
    }

    /**
     * The camera hands a picture twice the screen's size to the listeners registered on the CameraView;
     * one that doesn't [decode] is bytes no image reader takes.
     */
    private fun capture(fragment: PhotoDocumentFragment, decodes: Boolean = true) {
        fragment.btnCapture.tap()
        val stub = PictureResult.Stub::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        stub.size = Size(fragment.resources.displayMetrics.widthPixels * 2, fragment.camera.height * 2)
        stub.data = if (decodes) jpeg(stub.size.width, stub.size.height) else "no picture".toByteArray()
        stub.format = PictureFormat.JPEG
        val picture = PictureResult::class.java.getDeclaredConstructor(PictureResult.Stub::class.java).apply { isAccessible = true }.newInstance(stub)
        @Suppress("UNCHECKED_CAST")
        (CameraView::class.java.getDeclaredField("mListeners").apply { isAccessible = true }.get(fragment.camera) as List<CameraListener>)
            .toList().forEach { it.onPictureTaken(picture) }
        if (decodes) run.waitUntil("preview") { fragment.clPhotoPreview.isShown }
    }

    /** Hands text blocks to the fragment's MRZ handling, as the text recognizer does. */
    private fun PhotoDocumentFragment.recognize(vararg blocks: String) {
        val items = SparseArray<TextBlock>().apply { blocks.forEachIndexed { i, text -> put(i, RecognizedBlock(text)) } }
        PhotoDocumentFragment::class.java.getDeclaredMethod("getMrz", SparseArray::class.java).apply { isAccessible = true }.invoke(this, items)
    }

    @Test
    fun frontAndBackPhotosAreUploadedBeforeTheLastScreen() {
        start(SCREEN_DOCUMENT, SCREEN_THANKS, documents = CountryDocumentConfig(allowDocumentPhotosFromGallery = false))
        chooseDocument("Driver's license")
        next<FrontGuidelineFragment>()
        val front = run.waitForScreen<FrontPhotoDocumentFragment>()
        capture(front)
        val preview = (front.ivPreview.drawable as BitmapDrawable).bitmap
        assertEquals(front.viewOverlayFrame.width * 2 to front.viewOverlayFrame.height * 2, preview.width to preview.height)
        front.tvRetake.tap()
        assertFalse(front.clPhotoPreview.isShown)
        capture(front)
        front.tvUsePhoto.tap()
        next<BackGuidelineFragment>()
        val back = run.waitForScreen<BackPhotoDocumentFragment>()
        capture(back)
        back.tvUsePhoto.tap()

        run.waitForScreen<ThankYouFragment>()
        val application = run.server.applications.single()
        // Uploaded: the crops, scaled to 2048 pixels high.
        for (side in listOf("front", "back")) {
            val file = File(run.context.filesDir, "document_image_$side")
            val image = ImageIO.read(file)
            assertEquals(preview.width * 2048 / preview.height to 2048, image.width to image.height)
            assertArrayEquals(file.readBytes(), application.part(side)!!.bytes)
        }
    }

    @Test
    fun afterARestartAPictureIsTakenOnceAndOneThatDoesNotDecodeIsOnlyTold() {
        start(SCREEN_DOCUMENT, SCREEN_THANKS, documents = CountryDocumentConfig(allowDocumentPhotosFromGallery = false, isShowGuideline = false))
        chooseDocument("Passport")
        val front = run.waitForScreen<FrontPhotoDocumentFragment>()
        // The user leaves the app and comes back to the camera.
        run.controller.pause().stop().restart().start().resume()
        capture(front, decodes = false)
        run.waitUntil("the toast") { ShadowToast.shownToastCount() > 0 }
        ShadowLooper.idleMainLooper()
        assertEquals("bitmap == null" to 1, ShadowToast.getTextOfLatestToast() to ShadowToast.shownToastCount())
        assertFalse(front.clPhotoPreview.isShown || run.activity.flLoading.isShown)
        capture(front)
    }

    @Test
    fun aCountryNamedInsideAnEarlierOneKeepsItsOwnDocuments() {
        val documents = File.createTempFile("documents", ".json").apply {
            deleteOnExit()
            writeText("""{"countries": {
                "GQ": {"name": "Equatorial Guinea", "documents": [{"name": "passport", "composition": "single"}]},
                "GN": {"name": "Guinea", "documents": [{"name": "id-card", "composition": "front-back"}]}}}""")
        }
        run = HostRun(ConfigurationPreset(listOf(SCREEN_DOCUMENT, SCREEN_THANKS)), StandInServer(documents).start())
        val chooser = run.waitForScreen<ChoosingDocumentTypeFragment>().also { run.waitUntil("countries") { it.eSField.isShown } }
        assertEquals(listOf("Equatorial Guinea", "Guinea"), chooser.countries())
        chooser.eSField.setText("Guinea")
        assertEquals(listOf("ID card"), chooser.documents().map { it.text })
    }

    @Test
    fun interactiveStepChecksThePhotographedSides() {
        start(SCREEN_DOCUMENT, SCREEN_THANKS, documents = CountryDocumentConfig(interactiveDocumentStep = true, allowDocumentPhotosFromGallery = false))
        next<FrontGuidelineFragment>()
        val front = run.waitForScreen<FrontPhotoDocumentFragment>()
        capture(front)
        // The server gets the kept file; the stand-in finds no side in what is not an image.
        File(run.context.filesDir, "document_image_front").writeText("no picture")
        front.tvUsePhoto.tap()
        run.waitUntil("error dialog") { front.frameDocumentErrorDialog.isShown }
        assertEquals(front.getString(R.string.noDocumentDetected_title), front.tvTitle.text)
        assertFalse(front.clPhotoPreview.isShown)
        front.tvStatusDialogAccept.tap()
        assertFalse(front.frameDocumentErrorDialog.isShown)
        // The front alone: the server asks for the back.
        capture(front)
        front.tvUsePhoto.tap()
        next<BackGuidelineFragment>()
        val back = run.waitForScreen<BackPhotoDocumentFragment>()
        capture(back)
        back.tvUsePhoto.tap()
        // Both sides: on to the upload.
        run.waitUntil("upload") { run.server.applications.isNotEmpty() }
    }

    /** Taps a pick button and hands back the image picked, as the gallery does. */
    private fun pick(button: View, name: String) {
        button.tap()
        val request = shadowOf(run.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val image = File(run.context.cacheDir, name).apply { writeBytes(jpeg(600, 400)) }
        shadowOf(run.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
    }

    @Test
    fun interactiveStepChecksThePickedSides() {
        start(SCREEN_DOCUMENT, SCREEN_THANKS, documents = CountryDocumentConfig(interactiveDocumentStep = true))
        run.waitForScreen<PickDocumentImageFragment>().requireView().click(R.id.tvPickDocumentFromGallery)
        val library = run.waitForScreen<LibraryDocumentFragment>()
        val accept = library.requireView().findViewById<View>(R.id.tvAccept)
        // The document isn't known yet: one image to pick.
        assertFalse(library.tvPickBack.isShown || accept.isEnabled)
        pick(library.tvPickFront, "front.jpg")
        // The server finds the front only and asks for the back.
        run.waitUntil("back asked for") { library.tvPickBack.isShown }
        assertFalse(accept.isEnabled)
        pick(library.tvPickBack, "back.jpg")
        run.waitUntil("both sides") { accept.isEnabled }
        assertTrue(File(run.context.filesDir, "document_image_back").exists())
        accept.tap()
        run.waitUntil("upload") { run.server.applications.isNotEmpty() }
    }

    /** A passport photographed, its zone read, then held to the phone with [chipZone]'s chip. */
    private fun readChip(chipZone: String): NfcFragment {
        ChipIsoDep.chip = PassportChip(chipZone, jpeg(120, 160))
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        start(SCREEN_DOCUMENT, SCREEN_FORM, SCREEN_THANKS,
            documents = CountryDocumentConfig(allowDocumentPhotosFromGallery = false, isShowGuideline = false),
            form = FormConfig(formFields = mapOf("Personal" to arrayListOf(
                FormField(title = "First name", name = "first"),
                FormField(title = "Last name", name = "last"),
                FormField(title = "Date of birth", name = "birth")
            ))))
        chooseDocument("Passport")
        val front = run.waitForScreen<FrontPhotoDocumentFragment>()
        capture(front)
        front.recognize("UTOPIA", *SPECIMEN_MRZ.toTypedArray())
        front.tvUsePhoto.tap()
        val nfc = run.waitForScreen<NfcFragment>()
        nfc.ivScanNfc.tap()
        // The reader mode the activity enabled gets the tag.
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        shadowOf(NfcAdapter.getDefaultAdapter(run.activity)).dispatchTagDiscovered(tag)
        run.waitUntil("chip read") { nfc.layout_scan_nfc_success.isShown || nfc.layout_scan_nfc_error.isShown }
        return nfc
    }

    @Test
    fun theZonesKeyOpensTheChipAndTheFaceIsKept() {
        val nfc = readChip(SPECIMEN_MRZ.joinToString(""))
        assertTrue(nfc.layout_scan_nfc_success.isShown && !nfc.layout_scan_nfc_error.isShown)
        val face = ImageIO.read(File(run.context.filesDir, "nfc-face"))
        assertEquals(120 to 160, face.width to face.height)
        nfc.tvScanNfcNext.tap()
        run.waitForScreen<FormFieldsFragment>()
    }

    @Test
    fun anotherPassportsChipRefusesTheKeyThenSkip() {
        // The chip of a passport that expires a year later than the one photographed.
        val nfc = readChip(SPECIMEN_MRZ.joinToString("").replace("1204159", "1304152"))
        assertTrue(nfc.layout_scan_nfc_error.isShown && !nfc.layout_scan_nfc_success.isShown)
        assertFalse(File(run.context.filesDir, "nfc-face").exists())
        nfc.tvSkipNfcError.tap()
        // The photographed zone fills the form.
        val list = run.waitForScreen<FormFieldsFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        run.waitUntil("form rows") { list.childCount == 3 }
        val values = (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.eSField).text.toString() }
        assertEquals(listOf("ANNA MARIA", "ERIKSSON", "1974-08-12"), values)
    }

    private companion object {
        /** The ICAO 9303 specimen passport's zone. */
        val SPECIMEN_MRZ = listOf("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10")
    }
}
