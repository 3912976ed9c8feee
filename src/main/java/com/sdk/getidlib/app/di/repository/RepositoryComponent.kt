/*
 * Declares the repository factories the rest of the SDK asks for, each returning a repository
 * interface so callers do not depend on the concrete classes. RepositoryModule implements it here
 * and builds a new object on every call, so no method promises a shared instance.
 */
package com.sdk.getidlib.app.di.repository

import com.sdk.getidlib.model.data.repository.consent.ConsentRepository
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.events.EventsRepository
import com.sdk.getidlib.model.data.repository.flow.FlowRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.liveness.LivenessRepository
import com.sdk.getidlib.model.data.repository.loading.LoadingRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.model.data.repository.thank_you.ThankYouRepository
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepository

interface RepositoryComponent {
    fun flowRepository(): FlowRepository
    fun formRepository(): FormRepository
    fun consentRepository(): ConsentRepository
    fun documentTypeRepository(): DocumentTypeRepository
    fun photoRepository(): PhotoRepository
    fun videoRecordingRepository(): VideoRecordingRepository
    /**
     * Loading is the composite: its implementation is assembled from seven of the other
     * repositories listed here.
     */
    fun loadingRepository(): LoadingRepository
    fun setupRepository(): SetupRepository
    fun livenessRepository(): LivenessRepository
    fun eventsRepository(): EventsRepository
    fun thankYouRepository(): ThankYouRepository
}
