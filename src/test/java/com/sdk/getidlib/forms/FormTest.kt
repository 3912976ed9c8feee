/*
 * Exercises the form screen. The tests cover mapping field names to categories and value types,
 * drop-down picks, a file picked through the content resolver, validation that holds the accept
 * button, and date display. Each test builds a HostRun from a ConfigurationPreset whose formConfig
 * lists the fields, reaches the bound rows through formRows and fills them. It then reads what
 * run.server received, both as JSON fields and as multipart parts. pick opens a field's list popup
 * and clicks the entry with the given text.
 */
package com.sdk.getidlib.forms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.gson.JsonParser
import com.google.android.material.textfield.TextInputLayout
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.ui.features.form.FormFieldsFragment
import com.sdk.getidlib.ui.features.thank_you.ThankYouFragment
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FormTest {
    private lateinit var run: HostRun

    @After
    fun tearDown() = run.close()

    @Test
    fun filledFormGoesOnWithTypedFieldsPickedValuesAndFile() {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_CONSENT, FlowScreens.SCREEN_FORM, FlowScreens.SCREEN_THANKS),
            formConfig = FormConfig(formFields = mapOf("Personal data" to arrayListOf(
                FormField(title = "First name", name = "firstName"),
                FormField(title = "E-mail", name = "email"),
                FormField(title = "Gender", name = "sex"),
                FormField(title = "Citizenship", name = "nationality"),
                FormField(title = "Proof", name = "proof", valueType = FormValueType.FILE)
            )))
        ))
        run.passConsent()
        val rows = run.formRows(5)
        // GetIDFactory.di is read while the run is live. Category and value type follow from the
        // field name alone: "sex" becomes SEX/SEX and "nationality" becomes NATIONALITY/COUNTRY,
        // while "proof" falls to CUSTOM and keeps the FILE type it was given.
        val fields = GetIDFactory.di!!.repository.formRepository().getFormFields().getValue("Personal data")
        assertEquals(
            listOf(CategoryType.FIRST_NAME, CategoryType.EMAIL, CategoryType.SEX, CategoryType.NATIONALITY, CategoryType.CUSTOM),
            fields.map { it.category })
        assertEquals(
            listOf(FormValueType.TEXT, FormValueType.TEXT, FormValueType.SEX, FormValueType.COUNTRY, FormValueType.FILE),
            fields.map { it.valueType })

        rows[0].field().setText("Anna")
        rows[1].field().setText("anna@example.com")
        pick(rows[2], "Female")
        pick(rows[3], "France")

        // These bytes are registered with Robolectric's content resolver under the picked URI.
        // Reading that URI therefore yields exactly this array, which is compared at the end with
        // the uploaded "proof" part.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val picked = Uri.parse("content://com.example.files/document/proof.png")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        tap(rows[4].field())
        // Tapping the file field starts a chooser for a result, and the actual request is the
        // intent wrapped in its EXTRA_INTENT. receiveResult then delivers RESULT_OK with the
        // picked URI, as a user's choice would.
        val chooser = shadowOf(run.activity).nextStartedActivityForResult
        val asked = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
        shadowOf(run.activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))

        run.accept().performClick()
        run.waitForScreen<ThankYouFragment>()
        // Each sent field is flattened to "category=contentType:content". The consent passed
        // earlier adds the leading "consent=boolean:true". The file field is expected among the
        // parts, not among the JSON fields.
        val application = run.server.applications.single()
        val sent = JsonParser.parseString(application.data).asJsonObject
            .getAsJsonObject("userData").getAsJsonObject("application").getAsJsonArray("fields")
            .map { it.asJsonObject.let { f -> f["category"].asString + "=" + f["contentType"].asString + ":" + f["content"].asString } }
        assertEquals(
            listOf("consent=boolean:true", "firstName=string:Anna", "email=string:anna@example.com",
                "sex=sex:Female", "nationality=country:France"),
            sent)
        assertArrayEquals(png, application.part("proof")!!.bytes)
    }

    @Test
    fun invalidOrMissingValuesAndAnUntickedFormConsentHoldNextBack() {
        // There is no consent screen in the flow, but isNeedToShowConsentOnForm puts a consent
        // tick on the form itself. The optional address stays empty throughout without holding the
        // button.
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_FORM, FlowScreens.SCREEN_THANKS),
            formConfig = FormConfig(isNeedToShowConsentOnForm = true, formFields = mapOf("Contact" to arrayListOf(
                FormField(title = "Surname", name = "lastName"),
                FormField(title = "Email", name = "email"),
                FormField(title = "Address", name = "address", isOptional = true),
                FormField(title = "Nationality", name = "nationality")
            )))
        ))
        val rows = run.formRows(4)
        // The first two rows are the surname and email fields, in the order the config lists them.
        val (name, email) = rows
        // The first screen opens with the country list there.
        pick(rows[3], "France")
        val consent = run.screen()!!.requireView().findViewById<android.view.View>(R.id.ivConsent)
        assertTrue(consent.isShown)
        // A digit in the surname fails validation with "Invalid name". Accept stays disabled even
        // once the consent is ticked.
        name.field().setText("Smith2")
        email.field().setText("anna@example.com")
        consent.performClick()
        assertFalse(run.accept().isEnabled)
        assertEquals("Invalid name", name.findViewById<TextInputLayout>(R.id.textInputLayout).error)
        name.field().setText("Smith")
        assertTrue(run.accept().isEnabled)
        email.field().setText("anna@")
        assertFalse(run.accept().isEnabled)
        assertEquals("Invalid email", email.findViewById<TextInputLayout>(R.id.textInputLayout).error)
        email.field().setText("anna@example.com")
        // The consent view toggles: one click unticks it and disables accept, the next ticks it
        // again.
        consent.performClick()
        assertFalse(run.accept().isEnabled)
        consent.performClick()
        assertTrue(run.accept().isEnabled)

        // The name is cleared after accept was enabled. A touch tap on accept must then leave the
        // form in place once the main looper has run what the tap posted.
        name.field().setText("")
        tap(run.accept())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(run.screen() is FormFieldsFragment)
        name.field().setText("Smith")
        tap(run.accept())
        run.waitForScreen<ThankYouFragment>()
    }

    @Test
    fun aDateGivenWithDotsIsShownWithDashes() {
        run = HostRun(ConfigurationPreset(
            flowItems = listOf(FlowScreens.SCREEN_FORM, FlowScreens.SCREEN_THANKS),
            formConfig = FormConfig(formFields = mapOf("Documents" to arrayListOf(
                FormField(title = "Issued", name = "issued", valueType = FormValueType.DATE, value = "2019.04.12")
            )))
        ))
        // The DATE field is given its value with dots and must display it with dashes.
        assertEquals("2019-04-12", run.formRows(1).single().field().text.toString())
    }

    /** Taps the drop-down field and picks the entry with this text from the list it opens. */
    private fun pick(row: android.view.View, entry: String) {
        tap(row.field())
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow
        // first() throws if no adapter item equals the text, so a missing entry fails the test
        // here.
        val index = (0 until popup.listView!!.adapter.count).first { popup.listView!!.adapter.getItem(it) == entry }
        popup.performItemClick(index)
        assertEquals(entry, row.field().text.toString())
    }
}
