package com.sdk.getidlib.docs

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.ui.features.form.FormFieldsFragment
import com.sdk.getidlib.ui.features.guideline.BackGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.FrontGuidelineFragment
import com.sdk.getidlib.ui.features.loading.LoadingFragment
import com.sdk.getidlib.ui.features.photo_document.BackPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.FrontPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.PhotoDocumentFragment
import java.io.File
import javax.imageio.ImageIO
import kotlinx.android.synthetic.main.fragment_photo_document.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoDocumentTest {
    private lateinit var run: HostRun

    @Before
    fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    @After
    fun tearDown() = run.close()

    private fun PhotoDocumentFragment.capture() = run.capture(this)

    @Test
    fun frontAndBackPhotosWithTheMrzFillingTheForm() {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_FORM, FlowScreens.SCREEN_THANKS),
            formConfig = FormConfig(formFields = mapOf("Personal" to arrayListOf(
                FormField(title = "First name", name = "first"),
                FormField(title = "Last name", name = "last"),
                FormField(title = "Date of birth", name = "birth")
            ))),
            countryDocumentConfig = CountryDocumentConfig(allowDocumentPhotosFromGallery = false)
        ))
        run.chooseDocument("Driver's license")
        run.waitForScreen<FrontGuidelineFragment>().requireView().click(R.id.tvGuidelineNext)

        val front = run.waitForScreen<FrontPhotoDocumentFragment>()
        front.capture()
        // Cropped to the frame: the picture is twice the screen, so the crop is twice the frame.
        val preview = (front.ivPreview.drawable as BitmapDrawable).bitmap
        assertEquals(front.viewOverlayFrame.width * 2 to front.viewOverlayFrame.height * 2, preview.width to preview.height)
        front.tvRetake.tap()
        assertFalse(front.clPhotoPreview.isShown)
        front.capture()
        front.recognize("UTOPIA", *SPECIMEN_MRZ.toTypedArray())
        front.tvUsePhoto.tap()

        run.waitForScreen<BackGuidelineFragment>().requireView().click(R.id.tvGuidelineNext)
        val back = run.waitForScreen<BackPhotoDocumentFragment>()
        back.capture()
        back.tvUsePhoto.tap()

        val list = run.waitForScreen<FormFieldsFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        run.waitUntil("form rows") { list.childCount == 3 }
        val values = (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.eSField).text.toString() }
        assertEquals(listOf("ANNA MARIA", "ERIKSSON", "1974-08-12"), values)
        // Kept for the upload: the crop scaled to 2048 pixels high.
        for (side in listOf("front", "back")) {
            val image = ImageIO.read(File(run.context.filesDir, "document_image_$side"))
            assertEquals(2048, image.height)
            assertEquals(preview.width * 2048 / preview.height, image.width)
        }
    }

    @Test
    fun interactiveStepChecksTheSidesWithTheServer() {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_THANKS),
            countryDocumentConfig = CountryDocumentConfig(interactiveDocumentStep = true, allowDocumentPhotosFromGallery = false)
        ))
        run.waitForScreen<FrontGuidelineFragment>().requireView().click(R.id.tvGuidelineNext)
        val front = run.waitForScreen<FrontPhotoDocumentFragment>()
        front.capture()
        // What the server gets is the kept file; the stand-in finds no side in what is not an image.
        File(run.context.filesDir, "document_image_front").writeText("no picture")
        front.tvUsePhoto.tap()
        run.waitUntil("error dialog") { front.frameDocumentErrorDialog.visibility == View.VISIBLE }
        assertEquals(front.getString(R.string.noDocumentDetected_title), front.tvTitle.text)
        assertEquals(View.GONE, front.clPhotoPreview.visibility)
        front.tvStatusDialogAccept.tap()
        assertEquals(View.INVISIBLE, front.frameDocumentErrorDialog.visibility)

        // The front alone: the server asks for the back.
        front.capture()
        front.tvUsePhoto.tap()
        run.waitForScreen<BackGuidelineFragment>().requireView().click(R.id.tvGuidelineNext)
        val back = run.waitForScreen<BackPhotoDocumentFragment>()
        back.capture()
        back.tvUsePhoto.tap()
        // Both sides: the flow goes on to the upload.
        run.waitForScreen<LoadingFragment>()
    }
}
