/*
 * Declares one factory method per feature, each returning that feature's presenter, so callers can
 * get presenters through this interface without knowing the repositories behind them. Most methods
 * return a contract's Presenter type, and an implementation may narrow these to concrete classes.
 */
package com.sdk.getidlib.app.di.presentation

import com.sdk.getidlib.presentation.activity.GetIdContract
import com.sdk.getidlib.presentation.features.consent.ConsentContract
import com.sdk.getidlib.presentation.features.document_type.ChoosingDocumentTypeContract
import com.sdk.getidlib.presentation.features.document_type.PickDocumentImageContract
import com.sdk.getidlib.presentation.features.form.FormFieldsContract
import com.sdk.getidlib.presentation.features.guidelines.BaseGuidelineContract
import com.sdk.getidlib.presentation.features.liveness.LivenessContract
import com.sdk.getidlib.presentation.features.loading.LoadingContract
import com.sdk.getidlib.presentation.features.nfc.NfcContract
import com.sdk.getidlib.presentation.features.photo_document.BackPhotoDocumentPresenter
import com.sdk.getidlib.presentation.features.photo_document.FrontPhotoDocumentPresenter
import com.sdk.getidlib.presentation.features.photo_document.LibraryPhotoDocumentContract
import com.sdk.getidlib.presentation.features.selfie.SelfieContract
import com.sdk.getidlib.presentation.features.thank_you.ThankYouContract
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingContract
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingPreviewContract

internal interface PresentationComponent {
    /**
     * Presenter for the activity's own contract, separate from the per-feature presenters below.
     */
    fun activity(): GetIdContract.Presenter

    fun loading(): LoadingContract.Presenter

    fun consent(): ConsentContract.Presenter

    fun formFields(): FormFieldsContract.Presenter

    fun choosingDocumentType(): ChoosingDocumentTypeContract.Presenter

    fun pickDocumentImage(): PickDocumentImageContract.Presenter

    fun libraryPhotoDocument(): LibraryPhotoDocumentContract.Presenter

    fun selfie(): SelfieContract.Presenter

    /**
     * The four guideline methods share the BaseGuidelineContract.Presenter return type, so a
     * caller can handle the passport, selfie, front and back guidelines through one type.
     */
    fun passportGuideline(): BaseGuidelineContract.Presenter

    fun selfieGuideline(): BaseGuidelineContract.Presenter

    fun frontPhotoGuideline(): BaseGuidelineContract.Presenter

    fun backPhotoGuideline(): BaseGuidelineContract.Presenter

    /**
     * Recording and its preview are exposed as separate presenters, each with its own contract.
     */
    fun videoRecording(): VideoRecordingContract.Presenter

    fun videoRecordingPreview(): VideoRecordingPreviewContract.Presenter

    fun livenessCheck(): LivenessContract.Presenter

    fun thankYou(): ThankYouContract.Presenter

    fun nfc(): NfcContract.Presenter

    /**
     * Unlike the others, these two return concrete presenter classes rather than contract
     * interfaces, so callers depend directly on those classes.
     */
    fun backPhotoDocument(): BackPhotoDocumentPresenter

    fun frontPhotoDocument() : FrontPhotoDocumentPresenter
}
