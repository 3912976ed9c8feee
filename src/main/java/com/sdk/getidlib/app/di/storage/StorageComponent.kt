/*
 * Lists the state holders that repositories are built from: one preferences object from the local
 * cache package and nine runtime state holders, one per flow step such as setup, consent, photo
 * and liveness.
 */
package com.sdk.getidlib.app.di.storage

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

interface StorageComponent {

    val preferences: AppPreferences
    val setupState: AppSetupState
    val flowState: AppFlowState
    val consentState: AppConsentState
    val documentTypeState: AppDocumentTypeState
    val formState: AppFormState
    val photoState: AppPhotoState
    val livenessState: AppLivenessState
    val videoRecordingState: AppVideoRecordingState
    val thankYouState: ThankYouState
    /**
     * RepositoryModule reads these properties on each factory call, so repositories built after
     * clean get whatever the implementation exposes at that point.
     */
    fun clean()
}
