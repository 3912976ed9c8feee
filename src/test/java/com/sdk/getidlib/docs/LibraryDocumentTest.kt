package com.sdk.getidlib.docs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.ui.features.document_type.PickDocumentImageFragment
import com.sdk.getidlib.ui.features.loading.LoadingFragment
import com.sdk.getidlib.ui.features.photo_document.LibraryDocumentFragment
import java.io.File
import kotlinx.android.synthetic.main.fragment_library_document.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryDocumentTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    /** Taps a pick button and hands back the picked image, as the gallery does. */
    private fun LibraryDocumentFragment.pick(button: View, name: String) {
        button.tap()
        val request = shadowOf(run.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val image = File(run.context.cacheDir, name).apply { writeBytes(jpeg(600, 400)) }
        shadowOf(run.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
    }

    @Test
    fun interactiveStepChecksEachPickedSideWithTheServer() {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_THANKS),
            countryDocumentConfig = CountryDocumentConfig(interactiveDocumentStep = true)
        ))
        run.waitForScreen<PickDocumentImageFragment>().requireView().click(R.id.tvPickDocumentFromGallery)
        val library = run.waitForScreen<LibraryDocumentFragment>()
        // The document isn't known yet: one image to pick.
        assertFalse(library.tvPickBack.isShown)
        assertFalse(library.tvAccept.isEnabled)
        library.pick(library.tvPickFront, "front.jpg")
        // The server finds the front only and asks for the back.
        run.waitUntil("back asked for") { library.tvPickBack.isShown }
        assertFalse(library.tvAccept.isEnabled)
        library.pick(library.tvPickBack, "back.jpg")
        run.waitUntil("both sides") { library.tvAccept.isEnabled }
        assertTrue(File(run.context.filesDir, "document_image_back").exists())
        library.tvAccept.tap()
        run.waitForScreen<LoadingFragment>()
    }

    @Test
    fun aTwoSidedDocumentNeedsBothImages() {
        run = HostRun(ConfigurationPreset(flowItems = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_THANKS)))
        run.chooseDocument("Driver's license")
        run.pickImageFrom(R.id.document_image_library)
        val library = run.waitForScreen<LibraryDocumentFragment>()
        library.pick(library.tvPickFront, "front.jpg")
        assertFalse(library.tvAccept.isEnabled)
        library.pick(library.tvPickBack, "back.jpg")
        assertTrue(library.tvAccept.isEnabled)
        library.tvAccept.tap()
        run.waitForScreen<LoadingFragment>()
    }
}
