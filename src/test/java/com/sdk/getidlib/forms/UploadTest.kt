/*
 * Checks the upload of a finished application. Document and selfie files placed in the photo
 * repository are sent as multipart parts alongside the JSON fields. A failed upload shows an error
 * view whose try-again sends the application exactly once. capture writes a small JPEG into the
 * app's files directory, and fields flattens the sent JSON fields to "category:content", dropping
 * the content type.
 */
package com.sdk.getidlib.forms

import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.receivers.event.EventType
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.stubs.StandInServer
import com.sdk.getidlib.ui.features.loading.LoadingFragment
import com.sdk.getidlib.ui.features.thank_you.ThankYouFragment
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    @Test
    fun uploadSendsTheApplicationWithEveryPartThenThanks() {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_FORM, FlowScreens.SCREEN_THANKS),
            formConfig = FormConfig(formFields = mapOf("Personal" to arrayListOf(
                FormField(title = "First name", name = "firstName", value = "Anna")
            )))
        ))
        val front = capture("front", 1)
        val back = capture("back", 2)
        val selfie = capture("selfie", 3)
        // The files are set before consent is passed, so they are in the repository by the time
        // the upload runs after the form.
        GetIDFactory.di!!.repository.photoRepository().apply {
            onUpdateFrontDocumentMedia(front)
            onUpdateBackDocumentMedia(back)
            onUpdateSelfieMediaPic(selfie)
        }
        run.passConsent()
        run.formRows(1)
        run.accept().performClick()
        run.waitForScreen<ThankYouFragment>()

        val application = run.server.applications.single()
        assertEquals(listOf("consent:true", "firstName:Anna"), fields(application))
        assertArrayEquals(front.readBytes(), application.part("front")!!.bytes)
        assertArrayEquals(back.readBytes(), application.part("back")!!.bytes)
        assertArrayEquals(selfie.readBytes(), application.part("selfie")!!.bytes)
        // single() also asserts that the application-id event was sent only once, and its value
        // must be the id the server gave the application.
        val idEvent = run.events.single { it.eventType == EventType.EVENT_ID_APPLICATION }
        assertEquals(application.id, idEvent.value)
    }

    @Test
    fun failedUploadShowsTheErrorAndTryAgainSendsItOnce() {
        // Tokens live shorter than the library keeps them, so it asks for one with its key on every request.
        val server = StandInServer().apply { tokenLifetimeSeconds = 600 }.start()
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_THANKS),
            formConfig = FormConfig(formFields = mapOf("Reference" to arrayListOf(
                FormField(title = "Customer", name = "customerId", value = "c-42", isHidden = true)
            )))
        ), server)
        val front = capture("front", 1)
        GetIDFactory.di!!.repository.photoRepository().onUpdateFrontDocumentMedia(front)
        val apiKey = server.apiKey
        // The server now expects a different key from the one the library was set up with. The
        // upload therefore fails, and the loading screen shows its error view with the sending
        // view gone.
        server.apiKey = "revoked"
        run.passConsent()
        val loading = run.waitForScreen<LoadingFragment>().requireView()
        val error = loading.findViewById<View>(R.id.clLoadingError)
        run.waitUntil("error view") { error.isShown }
        assertEquals(View.GONE, loading.findViewById<View>(R.id.clSending).visibility)

        server.apiKey = apiKey
        // With the key restored, try again resends. applications.single() then proves only one
        // application reached the server.
        loading.findViewById<View>(R.id.tvTryAgain).performClick()
        run.waitForScreen<ThankYouFragment>()
        val application = run.server.applications.single()
        assertEquals(listOf("consent:true", "customerId:c-42"), fields(application))
        // With only a front picture, the file goes up as "single-page" and no "front" part exists.
        // The hidden field is still sent with its preset value.
        assertArrayEquals(front.readBytes(), application.part("single-page")!!.bytes)
        assertNull(application.part("front"))
    }

    /** A picture as a capture screen leaves it: a small JPEG file. */
    private fun capture(name: String, seed: Int): File {
        val image = java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB)
        // The seed sets one pixel to a different colour per call, so front, back and selfie files
        // differ and each part comparison can tell them apart.
        image.setRGB(0, 0, seed * 0x203040)
        return File(run.context.filesDir, "$name.jpg").also { javax.imageio.ImageIO.write(image, "jpg", it) }
    }

    private fun fields(application: StandInServer.Application): List<String> =
        JsonParser.parseString(application.data).asJsonObject
            .getAsJsonObject("userData").getAsJsonObject("application").getAsJsonArray("fields")
            .map { (it as JsonObject).let { f -> f["category"].asString + ":" + f["content"].asString } }
}
