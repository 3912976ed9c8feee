package com.sdk.getidlib.docs

import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.ui.features.document_type.PickDocumentImageFragment
import com.sdk.getidlib.ui.features.guideline.FrontGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.PassportGuidelineFragment
import com.sdk.getidlib.ui.features.photo_document.FrontPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.LibraryDocumentFragment
import kotlinx.android.synthetic.main.activity_get_id.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickDocumentImageTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    private fun start(gallery: Boolean) {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_DOCUMENT, FlowScreens.SCREEN_THANKS),
            countryDocumentConfig = CountryDocumentConfig(interactiveDocumentStep = true, allowDocumentPhotosFromGallery = gallery)
        ))
    }

    @Test
    fun cameraOrGalleryLeadsOn() {
        start(gallery = true)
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

    @Test
    fun withoutGalleryTheCameraGuidelineComesFirst() {
        start(gallery = false)
        val guideline = run.waitForScreen<FrontGuidelineFragment>()
        assertEquals(guideline.getString(R.string.screen_title_document_photo), run.activity.tvToolbarTitle.text)
    }
}
