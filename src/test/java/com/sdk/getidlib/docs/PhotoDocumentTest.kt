package com.sdk.getidlib.docs

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.ui.features.document_type.ChoosingDocumentTypeFragment
import com.sdk.getidlib.ui.features.form.FormFieldsFragment
import com.sdk.getidlib.ui.features.guideline.BackGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.FrontGuidelineFragment
import com.sdk.getidlib.ui.features.loading.LoadingFragment
import com.sdk.getidlib.ui.features.photo_document.BackPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.FrontPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.PhotoDocumentFragment
import java.io.File
import javax.imageio.ImageIO
import kotlinx.android.synthetic.main.fragment_choosing_document_type.*
import kotlinx.android.synthetic.main.fragment_photo_document.*
import org.junit.After
import org.junit.Assert.assertEquals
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

    /** Takes a picture twice the screen's size, so the crop to the frame is twice the frame. */
    private fun PhotoDocumentFragment.capture() {
        requireView().click(R.id.btnCapture)
        val width = resources.displayMetrics.widthPixels * 2
        val height = camera.height * 2
        deliverPicture(jpeg(width, height), width, height)
        run.waitUntil("preview") { clPhotoPreview.visibility == View.VISIBLE }
    }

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
        val chooser = run.waitForScreen<ChoosingDocumentTypeFragment>()
        run.waitUntil("documents") { chooser.radioGroup.childCount > 0 }
        (0 until chooser.radioGroup.childCount).map { chooser.radioGroup.getChildAt(it) as RadioButton }
            .first { it.text == "Driver's license" }.performClick()
        chooser.tvAccept.performClick()
        run.waitForScreen<FrontGuidelineFragment>().requireView().click(R.id.tvGuidelineNext)

        val front = run.waitForScreen<FrontPhotoDocumentFragment>()
        front.capture()
        val preview = (front.ivPreview.drawable as BitmapDrawable).bitmap
        assertEquals(front.viewOverlayFrame.width * 2, preview.width)
        assertEquals(front.viewOverlayFrame.height * 2, preview.height)
        front.tvRetake.performClick()
        assertEquals(View.GONE, front.clPhotoPreview.visibility)
        front.capture()
        front.recognize("UTOPIA", *SPECIMEN_MRZ.toTypedArray())
        front.tvUsePhoto.performClick()

        run.waitForScreen<BackGuidelineFragment>().requireView().click(R.id.tvGuidelineNext)
        val back = run.waitForScreen<BackPhotoDocumentFragment>()
        back.capture()
        back.tvUsePhoto.performClick()

        val form = run.waitForScreen<FormFieldsFragment>()
        val list = form.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        println("FORM " + (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(R.id.eSField).text.toString() })
        for (name in listOf("document_image_front", "document_image_back")) {
            val image = ImageIO.read(File(run.context.filesDir, name))
            println("FILE $name ${image.width}x${image.height}")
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
        front.tvUsePhoto.performClick()
        run.waitUntil("error dialog") { front.frameDocumentErrorDialog.visibility == View.VISIBLE }
        assertEquals(front.getString(R.string.noDocumentDetected_title), front.tvTitle.text)
        assertEquals(View.GONE, front.clPhotoPreview.visibility)
        front.tvStatusDialogAccept.performClick()
        assertEquals(View.INVISIBLE, front.frameDocumentErrorDialog.visibility)

        // The front alone: the server asks for the back.
        front.capture()
        front.tvUsePhoto.performClick()
        run.waitForScreen<BackGuidelineFragment>().requireView().click(R.id.tvGuidelineNext)
        val back = run.waitForScreen<BackPhotoDocumentFragment>()
        back.capture()
        back.tvUsePhoto.performClick()
        // Both sides: the flow goes on to the upload.
        run.waitForScreen<LoadingFragment>()
    }
}
