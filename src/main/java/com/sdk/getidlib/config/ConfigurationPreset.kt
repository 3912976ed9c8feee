package com.sdk.getidlib.config

import android.os.Parcelable
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.liveness.LivenessConfig
import com.sdk.getidlib.model.app.selfie.SelfieConfig
import com.sdk.getidlib.model.app.thank_you.ThankYouConfig
import com.sdk.getidlib.model.app.video_recording.VideoRecordingConfig
import kotlinx.android.parcel.Parcelize

/**
 * Object to hold or to represent the configuration preset
 *
 * flowItems - contains different screens/stages, that can be added into the verification flow.
 * Empty by default.
 *
 * formConfig - related to the DataExtractionForm/Agreement screen
 * See description of the `FormConfig` object.
 *
 * selfieConfig - related to the selfie screen when a user needs to check themselves against the ID card photo.
 *
 * videoRecordingConfig - related to the LivenessCheck screen.
 *
 * livenessConfig - certain settings related to the liveness check
 *
 * verificationTypes - a list of verification types that will be used for this verification flow.
 *
 * design - the screen design settings
 * */

@Parcelize data class ConfigurationPreset(
    var flowItems: List<FlowScreens>? = emptyList(),
    var formConfig: FormConfig = FormConfig(),
    var selfieConfig: SelfieConfig = SelfieConfig(),
    var videoRecordingConfig: VideoRecordingConfig = VideoRecordingConfig(),
    var livenessConfig: LivenessConfig = LivenessConfig(),
    var thankYouConfig: ThankYouConfig = ThankYouConfig(),
    var countryDocumentConfig: CountryDocumentConfig = CountryDocumentConfig(),
    var verificationTypes: ArrayList<VerificationTypesEnum> = arrayListOf(
        VerificationTypesEnum.FACE_MATCHING,
        VerificationTypesEnum.DATA_EXTRACTION
    ),
    var extensions: Map<String, String>? = emptyMap(),
    var design: DesignColorSchema? = null
) : Parcelable {
}
