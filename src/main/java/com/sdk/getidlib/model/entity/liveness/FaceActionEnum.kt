/*
 * Pairs each face action that a liveness check can name with its camelCase string value.
 */
package com.sdk.getidlib.model.entity.liveness

enum class FaceActionEnum(val action: String) {
    SMILE("smile"),
    CLOSE_EYES("closeEyes"),
    TURN_RIGHT("turnRight"),
    TURN_LEFT("turnLeft"),
    TILT_LEFT("tiltLeft"),
    TILT_RIGHT("tiltRight")
}
