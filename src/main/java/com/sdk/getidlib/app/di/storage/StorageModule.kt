/*
 * Holds one instance of each persisted or runtime cache behind StorageComponent, builds each one
 * on first access, and lets clean() reset all of them together.
 */
package com.sdk.getidlib.app.di.storage

import android.content.Context

import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.model.data.cache.runtime.AppConsentState
import com.sdk.getidlib.model.data.cache.runtime.AppDocumentTypeState
import com.sdk.getidlib.model.data.cache.runtime.AppFlowState
import com.sdk.getidlib.model.data.cache.runtime.AppFormState
import com.sdk.getidlib.model.data.cache.runtime.AppLivenessState
import com.sdk.getidlib.model.data.cache.runtime.AppPhotoState
import com.sdk.getidlib.model.data.cache.runtime.AppSetupState
import com.sdk.getidlib.model.data.cache.runtime.AppVideoRecordingState
import com.sdk.getidlib.model.data.cache.runtime.ThankYouState

/**
 * The context is not kept as a field; only the preferences and form state initializers capture it,
 * and they use it when first read.
 */
internal class StorageModule(context: Context) : StorageComponent {

    /**
     * Kotlin's default lazy is synchronized, so each initializer runs at most once and every later
     * read returns that same instance.
     */
    override val preferences: AppPreferences by lazy { AppPreferences(context) }
    override val setupState: AppSetupState by lazy { AppSetupState() }
    override val flowState: AppFlowState by lazy { AppFlowState() }
    override val consentState: AppConsentState by lazy { AppConsentState() }
    override val documentTypeState: AppDocumentTypeState by lazy { AppDocumentTypeState() }
    override val formState: AppFormState by lazy { AppFormState(context) }
    override val photoState: AppPhotoState by lazy { AppPhotoState() }
    override val livenessState: AppLivenessState by lazy { AppLivenessState() }
    override val videoRecordingState: AppVideoRecordingState by lazy { AppVideoRecordingState() }
    override val thankYouState: ThankYouState by lazy { ThankYouState() }

    /**
     * Reading each property here builds any store not yet used, only to reset it at once; the
     * setup state is restored with setDefault() rather than clean().
     */
    override fun clean() {
        preferences.clear()
        setupState.setDefault()
        flowState.clean()
        consentState.clean()
        documentTypeState.clean()
        formState.clean()
        photoState.clean()
        livenessState.clean()
        videoRecordingState.clean()
        thankYouState.clean()
    }
}
