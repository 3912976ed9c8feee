package com.sdk.getidlib.docs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens.SCREEN_DOCUMENT
import com.sdk.getidlib.config.FlowScreens.SCREEN_FORM
import com.sdk.getidlib.config.FlowScreens.SCREEN_THANKS
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.ui.features.document_type.PickDocumentImageFragment
import com.sdk.getidlib.ui.features.form.FormFieldsFragment
import com.sdk.getidlib.ui.features.guideline.BackGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.FrontGuidelineFragment
import com.sdk.getidlib.ui.features.loading.LoadingFragment
import com.sdk.getidlib.ui.features.photo_document.BackPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.FrontPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.LibraryDocumentFragment
import java.io.File
import javax.imageio.ImageIO
import kotlinx.android.synthetic.main.fragment_library_document.tvAccept
import kotlinx.android.synthetic.main.fragment_library_document.tvPickBack
import kotlinx.android.synthetic.main.fragment_library_document.tvPickFront
import kotlinx.android.synthetic.main.fragment_photo_document.*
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
import org.robolectric.annotation.GraphicsMode

/** Jobs 4-5: document photos from the camera and from the gallery. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentPhotoTest {
    private lateinit var run: HostRun

    @Before
    fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    @After
    fun tearDown() = run.close()

    @Test
    fun frontAndBackPhotosWithTheMrzFillingTheForm() {
        run = HostRun(ConfigurationPreset(
            listOf(SCREEN_DOCUMENT, SCREEN_FORM, SCREEN_THANKS),
            FormConfig(formFields = mapOf("Personal" to arrayListOf(
                FormField(title = "First name", name = "first"),
                FormField(title = "Last name", name = "last"),
                FormField(title = "Date of birth", name = "birth")
            ))),
            countryDocumentConfig = CountryDocumentConfig(allowDocumentPhotosFromGallery = false)
        ))
        run.chooseDocument("Driver's license")
        run.waitForScreen<FrontGuidelineFragment>().requireView().click(R.id.tvGuidelineNext)
        val front = run.waitForScreen<FrontPhotoDocumentFragment>()
        run.capture(front)
        // The picture is twice the screen, so the crop to the frame is twice the frame.
        val preview = (front.ivPreview.drawable as BitmapDrawable).bitmap
        assertEquals(front.viewOverlayFrame.width * 2 to front.viewOverlayFrame.height * 2, preview.width to preview.height)
        front.tvRetake.tap()
        assertFalse(front.clPhotoPreview.isShown)
        run.capture(front)
        front.recognize("UTOPIA", *SPECIMEN_MRZ.toTypedArray())
        front.tvUsePhoto.tap()
        run.waitForScreen<BackGuidelineFragment>().requireView().click(R.id.tvGuidelineNext)
        val back = run.waitForScreen<BackPhotoDocumentFragment>()
        run.capture(back)
        back.tvUsePhoto.tap()

        val list = run.waitForScreen<FormFieldsFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        run.waitUntil("form rows") { list.childCount == 3 }
        val values = (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.eSField).text.toString() }
        assertEquals(listOf("ANNA MARIA", "ERIKSSON", "1974-08-12"), values)
        // Kept for the upload: the crops, scaled to 2048 pixels high.
        for (side in listOf("front", "back")) {
            val image = ImageIO.read(File(run.context.filesDir, "document_image_$side"))
            assertEquals(preview.width * 2048 / preview.height to 2048, image.width to image.height)
        }
    }

    @Test
    fun interactiveStepChecksTheSidesWithTheServer() {
        run = HostRun(ConfigurationPreset(
            listOf(SCREEN_DOCUMENT, SCREEN_THANKS),
            countryDocumentConfig = CountryDocumentConfig(interactiveDocumentStep = true, allowDocumentPhotosFromGallery = false)
        ))
        run.waitForScreen<FrontGuidelineFragment>().requireView().click(R.id.tvGuidelineNext)
        val front = run.waitForScreen<FrontPhotoDocumentFragment>()
        run.capture(front)
        // The server gets the kept file; the stand-in finds no side in what is not an image.
        File(run.context.filesDir, "document_image_front").writeText("no picture")
        front.tvUsePhoto.tap()
        run.waitUntil("error dialog") { front.frameDocumentErrorDialog.isShown }
        assertEquals(front.getString(R.string.noDocumentDetected_title), front.tvTitle.text)
        assertFalse(front.clPhotoPreview.isShown)
        front.tvStatusDialogAccept.tap()
        assertFalse(front.frameDocumentErrorDialog.isShown)
        // The front alone: the server asks for the back.
        run.capture(front)
        front.tvUsePhoto.tap()
        run.waitForScreen<BackGuidelineFragment>().requireView().click(R.id.tvGuidelineNext)
        val back = run.waitForScreen<BackPhotoDocumentFragment>()
        run.capture(back)
        back.tvUsePhoto.tap()
        // Both sides: on to the upload.
        run.waitForScreen<LoadingFragment>()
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
    fun galleryPhotosOfTheInteractiveStepAreCheckedSideBySide() {
        run = HostRun(ConfigurationPreset(listOf(SCREEN_DOCUMENT, SCREEN_THANKS), countryDocumentConfig = CountryDocumentConfig(interactiveDocumentStep = true)))
        run.waitForScreen<PickDocumentImageFragment>().requireView().click(R.id.tvPickDocumentFromGallery)
        val library = run.waitForScreen<LibraryDocumentFragment>()
        // The document isn't known yet: one image to pick.
        assertFalse(library.tvPickBack.isShown)
        assertFalse(library.tvAccept.isEnabled)
        pick(library.tvPickFront, "front.jpg")
        // The server finds the front only and asks for the back.
        run.waitUntil("back asked for") { library.tvPickBack.isShown }
        assertFalse(library.tvAccept.isEnabled)
        pick(library.tvPickBack, "back.jpg")
        run.waitUntil("both sides") { library.tvAccept.isEnabled }
        assertTrue(File(run.context.filesDir, "document_image_back").exists())
        library.tvAccept.tap()
        run.waitForScreen<LoadingFragment>()
    }
}
