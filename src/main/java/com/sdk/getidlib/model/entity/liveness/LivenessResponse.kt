/*
 * Groups the data classes of one liveness message. LivenessDataResponse holds the message type and
 * optional task, warning and error strings, plus nested failure, warning and artifact objects. Any
 * of these, apart from the message type, may be null.
 */
package com.sdk.getidlib.model.entity.liveness

class LivenessResponse {
    data class LivenessDataResponse(
        val messageType: String,
        val task: String?,
        val warningType: String?,
        val errorType: String?,
        val failure: LivenessFailure?,
        val warning: LivenessWarning?,
        val artifactInfo : ArtifactInfo?
    )
    data class LivenessFailure(
        val errorType: String,
        val faceDetectionError: String
    )
    data class LivenessWarning(
        val sessionError: String?,
        val warningType: String,
        val otherAction: LivenessOtherActionWarning?
    )

    /**
     * Holds the detected and task strings that a LivenessWarning may carry as otherAction.
     */
    data class LivenessOtherActionWarning(
        val detected: String,
        val task: String
    )

    data class ArtifactInfo(
        val kind: String,
        val signature: String
    )
}
