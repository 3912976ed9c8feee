/*
 * Registry of Cicerone navigation destinations for the verification flow. Each nested object
 * extends SupportAppScreen, returns a fixed screen key and builds a new fragment on each
 * getFragment call, so navigations never share a fragment instance. Several screens also expose a
 * @StringRes title as a plain field that callers read themselves. Form is the companion object and
 * keeps a mutable formTitle shared by the whole process, so the title must be set before
 * navigating to Form. ExternalBrowserFlow builds an activity intent instead of a fragment, so the
 * router sends its URL to an outside viewer.
 */
package com.sdk.getidlib.app.common.objects

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.annotation.StringRes

import com.sdk.getidlib.R
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.ui.features.consent.ConsentFragment
import com.sdk.getidlib.ui.features.document_type.ChoosingDocumentTypeFragment
import com.sdk.getidlib.ui.features.document_type.PickDocumentImageFragment
import com.sdk.getidlib.ui.features.form.FormFieldsFragment
import com.sdk.getidlib.ui.features.guideline.BackGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.FrontGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.PassportGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.SelfieGuidelineFragment
import com.sdk.getidlib.ui.features.liveness.LivenessFragment
import com.sdk.getidlib.ui.features.loading.LoadingFragment
import com.sdk.getidlib.ui.features.nfc.NfcFragment
import com.sdk.getidlib.ui.features.photo_document.BackPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.FrontPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.LibraryDocumentFragment
import com.sdk.getidlib.ui.features.selfie.SelfieFragment
import com.sdk.getidlib.ui.features.thank_you.ThankYouFragment
import com.sdk.getidlib.ui.features.video_recording.VideoRecordingFragment
import com.sdk.getidlib.ui.features.video_recording.VideoRecordingPreviewFragment

import ru.terrakok.cicerone.android.support.SupportAppScreen

class Screens {
    /**
     * Screen keys must stay distinct across these objects, because Cicerone matches screens by key
     * when it goes back or replaces them.
     */
    object Consent : SupportAppScreen() {
        override fun getScreenKey(): String {
            return "Consent"
        }

        override fun getFragment(): ConsentFragment {
            return ConsentFragment()
        }
    }

    /**
     * As the companion, Form is also what a bare reference to Screens resolves to, and it exists
     * once, so every caller shares its state.
     */
    companion object Form : SupportAppScreen() {
        @StringRes
        val title: Int = R.string.screen_title_form
        /**
         * Read only when getFragment runs, so each navigation sees the latest value; before any
         * assignment it holds String.empty.
         */
        var formTitle: String = String.empty

        override fun getScreenKey(): String {
            return "Form"
        }

        override fun getFragment(): FormFieldsFragment {
            return FormFieldsFragment.create(formTitle)
        }

        /**
         * Has the same effect as assigning formTitle directly; call it before routing to Form.
         */
        fun setTitle(title: String) {
            formTitle = title
        }
    }

    object ChooseDocumentType : SupportAppScreen() {
        @StringRes
        val title: Int = R.string.screen_title_choosing_document_type

        override fun getScreenKey(): String {
            // The key text differs from the object name, so code that goes back to this screen by
            // key must use this exact string.
            return "Document (type choice + capturing)"
        }

        override fun getFragment(): ChoosingDocumentTypeFragment {
            return ChoosingDocumentTypeFragment()
        }
    }

    object PickDocumentImage : SupportAppScreen() {
        /**
         * Reuses the title string of the document type choice screen instead of having its own.
         */
        @StringRes
        val title: Int = R.string.screen_title_choosing_document_type

        override fun getScreenKey(): String {
            return "Pick document image"
        }

        override fun getFragment(): PickDocumentImageFragment {
            return PickDocumentImageFragment()
        }
    }

    /**
     * The front and back capture screens have no title field, unlike the guideline screens.
     */
    object FrontPhotoDocument : SupportAppScreen() {
        override fun getScreenKey(): String {
            return "Front photo document"
        }

        override fun getFragment(): FrontPhotoDocumentFragment {
            return FrontPhotoDocumentFragment()
        }
    }

    object BackPhotoDocument : SupportAppScreen() {
        override fun getScreenKey(): String {
            return "Back photo document"
        }

        override fun getFragment(): BackPhotoDocumentFragment {
            return BackPhotoDocumentFragment()
        }
    }

    object LibraryPhotoDocument : SupportAppScreen() {
        override fun getScreenKey(): String {
            // The key reads Photo document, not Library, so going back by key must use this
            // string.
            return "Photo document"
        }

        override fun getFragment(): LibraryDocumentFragment {
            return LibraryDocumentFragment()
        }
    }

    object Selfie : SupportAppScreen() {
        override fun getScreenKey(): String {
            return "Selfie"
        }

        override fun getFragment(): SelfieFragment {
            return SelfieFragment()
        }
    }

    object SelfieGuideline : SupportAppScreen() {
        @StringRes
        val title: Int = R.string.screen_title_selfie_photo

        override fun getScreenKey(): String {
            return "SelfieGuideline"
        }

        override fun getFragment(): SelfieGuidelineFragment {
            return SelfieGuidelineFragment()
        }
    }

    object PassportGuideline : SupportAppScreen() {
        /**
         * Uses the general passport string instead of a screen_title_ resource.
         */
        @StringRes
        val title: Int = R.string.passport

        override fun getScreenKey(): String {
            return "PassportGuideline"
        }

        override fun getFragment(): PassportGuidelineFragment {
            return PassportGuidelineFragment()
        }
    }

    object FrontGuideline : SupportAppScreen() {
        @StringRes
        val title: Int = R.string.screen_title_front_side_photo

        override fun getScreenKey(): String {
            return "FrontGuideline"
        }

        override fun getFragment(): FrontGuidelineFragment {
            return FrontGuidelineFragment()
        }
    }

    object BackGuideline : SupportAppScreen() {
        @StringRes
        val title: Int = R.string.screen_title_back_side_photo

        override fun getScreenKey(): String {
            return "BackGuideline"
        }

        override fun getFragment(): BackGuidelineFragment {
            return BackGuidelineFragment()
        }
    }

    object VideoRecording : SupportAppScreen() {
        @StringRes
        val title: Int = R.string.screen_title_video_recording

        override fun getScreenKey(): String {
            return "Video recording"
        }

        override fun getFragment(): VideoRecordingFragment {
            return VideoRecordingFragment()
        }
    }

    object VideoRecordingPreview : SupportAppScreen() {
        /**
         * Shares the title of the recording screen, so both steps resolve to the same string.
         */
        @StringRes
        val title: Int = R.string.screen_title_video_recording

        override fun getScreenKey(): String {
            return "Video recording preview"
        }

        override fun getFragment(): VideoRecordingPreviewFragment {
            return VideoRecordingPreviewFragment()
        }
    }

    object LivenessCheck : SupportAppScreen() {
        override fun getScreenKey(): String {
            return "Liveness check"
        }

        override fun getFragment(): LivenessFragment {
            return LivenessFragment()
        }
    }

    object Nfc : SupportAppScreen() {
        /**
         * This title resource uses camel case, unlike the screen_title_ names above.
         */
        @StringRes
        val title: Int = R.string.nfcScreenTitle

        override fun getScreenKey(): String {
            return "Read nfc"
        }

        override fun getFragment(): NfcFragment {
            return NfcFragment()
        }
    }

    object ThankYou : SupportAppScreen() {
        override fun getScreenKey(): String {
            return "Thank you"
        }

        override fun getFragment(): ThankYouFragment {
            return ThankYouFragment()
        }
    }

    object Loading : SupportAppScreen() {
        override fun getScreenKey(): String {
            return "Loading"
        }

        override fun getFragment(): LoadingFragment {
            return LoadingFragment()
        }
    }

    /**
     * A data class, so two instances with the same url are equal; getScreenKey is not overridden,
     * so the base class default applies.
     */
    data class ExternalBrowserFlow(private val url: String) : SupportAppScreen() {
        /**
         * The context is ignored; the URL is parsed as given, and the system picks the app that
         * handles ACTION_VIEW for it.
         */
        override fun getActivityIntent(context: Context?): Intent {
            return Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
    }
}
