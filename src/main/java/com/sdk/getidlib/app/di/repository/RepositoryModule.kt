/*
 * Builds concrete repositories from the storage state holders, the network component and the local
 * broadcast service. Every method constructs a new instance and nothing is cached, so repositories
 * share data only through the storage properties they receive. loadingRepository and
 * eventsRepository build other repositories by calling sibling methods here. Storage properties
 * are read at call time, not at construction, so each factory call sees whatever storage exposes
 * at that moment.
 */
package com.sdk.getidlib.app.di.repository

import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.app.di.service.ServiceComponent
import com.sdk.getidlib.app.di.storage.StorageComponent
import com.sdk.getidlib.model.data.repository.consent.ConsentRepositoryImpl
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepositoryImpl
import com.sdk.getidlib.model.data.repository.events.EventsRepositoryImpl
import com.sdk.getidlib.model.data.repository.flow.FlowRepositoryImpl
import com.sdk.getidlib.model.data.repository.form.FormRepositoryImpl
import com.sdk.getidlib.model.data.repository.liveness.LivenessRepositoryImpl
import com.sdk.getidlib.model.data.repository.loading.LoadingRepositoryImpl
import com.sdk.getidlib.model.data.repository.photo.PhotoRepositoryImpl
import com.sdk.getidlib.model.data.repository.setup.SetupRepositoryImpl
import com.sdk.getidlib.model.data.repository.thank_you.ThankYouRepositoryImpl
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepositoryImpl

internal class RepositoryModule(
    private val storage: StorageComponent,
    private val networkComponent: NetworkComponent,
    private val service: ServiceComponent
):
    RepositoryComponent {

    /**
     * Kotlin lets an override narrow its return type, so code holding the module gets the Impl
     * classes while interface callers see only the abstractions.
     */
    override fun flowRepository(): FlowRepositoryImpl {
        return FlowRepositoryImpl(storage.flowState)
    }

    override fun formRepository(): FormRepositoryImpl {
        return FormRepositoryImpl(storage.formState)
    }

    override fun consentRepository(): ConsentRepositoryImpl {
        return ConsentRepositoryImpl(storage.consentState)
    }

    /**
     * Receives storage.photoState just as photoRepository does, so both work on whatever photo
     * state holder storage exposes.
     */
    override fun documentTypeRepository(): DocumentTypeRepositoryImpl {
        return DocumentTypeRepositoryImpl(
            storage.documentTypeState,
            storage.photoState,
            networkComponent
        )
    }

    override fun photoRepository(): PhotoRepositoryImpl {
        return PhotoRepositoryImpl(storage.photoState, storage.setupState, networkComponent)
    }

    override fun videoRecordingRepository(): VideoRecordingRepositoryImpl {
        return VideoRecordingRepositoryImpl(storage.videoRecordingState)
    }

    override fun thankYouRepository(): ThankYouRepositoryImpl {
        return ThankYouRepositoryImpl(storage.thankYouState)
    }

    /**
     * Each sibling call below creates its own new repository, so two calls to loadingRepository
     * give two separate sets of repository objects, linked only through the storage state they
     * wrap.
     */
    override fun loadingRepository(): LoadingRepositoryImpl {
        return LoadingRepositoryImpl(
            setupRepository(),
            consentRepository(),
            documentTypeRepository(),
            formRepository(),
            photoRepository(),
            livenessRepository(),
            videoRecordingRepository(),
            networkComponent
        )
    }

    override fun setupRepository(): SetupRepositoryImpl {
        return SetupRepositoryImpl(networkComponent, storage.setupState)
    }

    override fun livenessRepository(): LivenessRepositoryImpl {
        return LivenessRepositoryImpl(storage.livenessState, storage.preferences)
    }

    override fun eventsRepository(): EventsRepositoryImpl {
        return EventsRepositoryImpl(
            networkComponent,
            service.getLocalBroadcast(),
            setupRepository()
        )
    }
}
