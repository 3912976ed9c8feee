/*
 * Names three step phases as string constants: start, completion, going back.
 */
package com.sdk.getidlib.model.app.event

internal object EventStepPhase {
    const val STARTED = "started"
    const val COMPLETED = "completed"
    const val GO_BACK = "go-back"
}
