/*
 * Builds each feature's presenter from a fixed set of repositories and preferences supplied at
 * construction. Each method creates a new presenter on every call and keeps no reference to it, so
 * a caller must hold the result to keep that presenter's state. The repositories, by contrast, are
 * single instances held by the module, so any state they hold is shared between the presenters
 * made here. The overrides narrow the interface's contract return types to concrete classes, which
 * Kotlin allows as covariant return types.
 */
package com.sdk.getidlib.app.di.presentation

import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.model.data.repository.consent.ConsentRepository
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.flow.FlowRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.liveness.LivenessRepository
import com.sdk.getidlib.model.data.repository.loading.LoadingRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.model.data.repository.thank_you.ThankYouRepository
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepository
import com.sdk.getidlib.presentation.activity.GetIdPresenter
import com.sdk.getidlib.presentation.features.consent.ConsentPresenter
import com.sdk.getidlib.presentation.features.document_type.ChoosingDocumentTypePresenter
import com.sdk.getidlib.presentation.features.document_type.PickDocumentImagePresenter
import com.sdk.getidlib.presentation.features.form.FormFieldsPresenter
import com.sdk.getidlib.presentation.features.guidelines.BackPhotoGuidelinePresenter
import com.sdk.getidlib.presentation.features.guidelines.FrontPhotoGuidelinePresenter
import com.sdk.getidlib.presentation.features.guidelines.PassportGuidelinePresenter
import com.sdk.getidlib.presentation.features.guidelines.SelfieGuidelinePresenter
import com.sdk.getidlib.presentation.features.liveness.LivenessPresenter
import com.sdk.getidlib.presentation.features.loading.LoadingPresenter
import com.sdk.getidlib.presentation.features.nfc.NfcPresenter
import com.sdk.getidlib.presentation.features.photo_document.BackPhotoDocumentPresenter
import com.sdk.getidlib.presentation.features.photo_document.FrontPhotoDocumentPresenter
import com.sdk.getidlib.presentation.features.photo_document.LibraryDocumentPresenter
import com.sdk.getidlib.presentation.features.selfie.SelfiePresenter
import com.sdk.getidlib.presentation.features.thank_you.ThankYouPresenter
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingPresenter
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingPreviewPresenter

/**
 * Eleven dependencies, each stored once and handed to whichever presenters need it.
 */
internal class PresentationModule(
    private val setupRepository: SetupRepository,
    private val flowRepository: FlowRepository,
    private val loadingRepository: LoadingRepository,
    private val consentRepository: ConsentRepository,
    private val formRepository: FormRepository,
    private val documentTypeRepository: DocumentTypeRepository,
    private val photoRepository: PhotoRepository,
    private val videoRecordingRepository: VideoRecordingRepository,
    private val livenessRepository: LivenessRepository,
    private val thankYouRepository: ThankYouRepository,
    private val appPreferences: AppPreferences
) : PresentationComponent {

    /**
     * Gets nine repositories and the preferences, everything except loadingRepository. The
     * arguments are positional, so their order must match GetIdPresenter's constructor, which
     * differs from the order of this class's own parameters.
     */
    override fun activity(): GetIdPresenter =
        GetIdPresenter(
            setupRepository,
            consentRepository,
            flowRepository,
            livenessRepository,
            photoRepository,
            videoRecordingRepository,
            formRepository,
            documentTypeRepository,
            thankYouRepository,
            appPreferences
        )

    /**
     * The only presenter that uses loadingRepository.
     */
    override fun loading(): LoadingPresenter = LoadingPresenter(loadingRepository)

    override fun consent(): ConsentPresenter = ConsentPresenter(consentRepository)

    /**
     * Besides its own repository, this one also receives the consent repository and
     * appPreferences. It is the only presenter apart from the activity's that gets appPreferences.
     */
    override fun formFields(): FormFieldsPresenter =
        FormFieldsPresenter(formRepository, consentRepository, appPreferences)

    /**
     * This presenter and the next take the same two repositories in the same order.
     */
    override fun choosingDocumentType(): ChoosingDocumentTypePresenter =
        ChoosingDocumentTypePresenter(documentTypeRepository, photoRepository)

    override fun pickDocumentImage(): PickDocumentImagePresenter =
        PickDocumentImagePresenter(documentTypeRepository, photoRepository)

    /**
     * The front, back and library document presenters are built the same way, from the photo,
     * document-type and form repositories in that order.
     */
    override fun frontPhotoDocument(): FrontPhotoDocumentPresenter =
        FrontPhotoDocumentPresenter(photoRepository, documentTypeRepository, formRepository)

    override fun backPhotoDocument(): BackPhotoDocumentPresenter =
        BackPhotoDocumentPresenter(photoRepository, documentTypeRepository, formRepository)

    /**
     * Returns LibraryDocumentPresenter while the interface names
     * LibraryPhotoDocumentContract.Presenter. The override compiles only because that class
     * implements the contract.
     */
    override fun libraryPhotoDocument(): LibraryDocumentPresenter =
        LibraryDocumentPresenter(photoRepository, documentTypeRepository, formRepository)

    /**
     * Needs only the photo repository, the same instance the document presenters receive.
     */
    override fun selfie(): SelfiePresenter =
        SelfiePresenter(photoRepository)

    /**
     * All four guideline presenters depend solely on the document-type repository.
     */
    override fun passportGuideline(): PassportGuidelinePresenter =
        PassportGuidelinePresenter(documentTypeRepository)

    override fun selfieGuideline(): SelfieGuidelinePresenter =
        SelfieGuidelinePresenter(documentTypeRepository)

    override fun frontPhotoGuideline(): FrontPhotoGuidelinePresenter =
        FrontPhotoGuidelinePresenter(documentTypeRepository)

    override fun backPhotoGuideline(): BackPhotoGuidelinePresenter =
        BackPhotoGuidelinePresenter(documentTypeRepository)

    /**
     * Recording and preview receive the same videoRecordingRepository instance, so both work
     * against one shared repository.
     */
    override fun videoRecording(): VideoRecordingPresenter =
        VideoRecordingPresenter(videoRecordingRepository)

    override fun videoRecordingPreview(): VideoRecordingPreviewPresenter =
        VideoRecordingPreviewPresenter(videoRecordingRepository)

    override fun livenessCheck(): LivenessPresenter = LivenessPresenter(livenessRepository)

    override fun thankYou(): ThankYouPresenter = ThankYouPresenter(thankYouRepository)

    /**
     * The nfc presenter is built from the document-type repository alone.
     */
    override fun nfc(): NfcPresenter = NfcPresenter(documentTypeRepository)
}
