package com.sdk.getidlib.app.common.objects

/**
 * Lists five kinds of captured media: two document sides, a selfie, an NFC face and a video.
 */
enum class PhotoEnum {
    FRONT,
    BACK,
    SELFIE,
    NFC_FACE,
    VIDEO
}
