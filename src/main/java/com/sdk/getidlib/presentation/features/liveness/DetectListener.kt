/*
 * Callbacks a liveness detector uses to report task starts, completions, warnings, and final
 * success or failure.
 */
package com.sdk.getidlib.presentation.features.liveness

import com.sdk.getidlib.model.entity.liveness.LivenessResponse

interface DetectListener {

    fun startTask(task: String?)
    fun taskComplete()
    fun stopSendingFrames()
    fun success()
    fun failure(error: String)
    fun warning(warning: LivenessResponse.LivenessWarning)

}
