/*
 * Shared constants for MIME types, time spans, image sizes and encoding quality, multipart field
 * names and upload type labels.
 */
package com.sdk.getidlib.app.common.objects

object Const {
    const val TWO_THOUSAND = 2 * 1_000

    const val TEXT_PLAIN = "text/plain"
    const val MULTIPART_DATA = "multipart/form-data"

    /**
     * 5 * 60 = 300, in the same unit as the 30 of HALF_OF_MINUTE.
     */
    const val TIME_TO_UPDATE = 5L * 60
    const val HALF_OF_MINUTE = 30L

    /**
     * Sentinel long meaning that no usable value is present.
     */
    const val NOT_VALID_VALUE = -1L

    const val SDK_API_SCHEMA = "1.4.0"

    const val UI_THREAD = "UI_THREAD"
    const val IO_THREAD = "IO_THREAD"

    const val DEFAULT_IMAGE_SIZE = 1920
    const val AVATAR_IMAGE_SIZE = 512

    /**
     * The top of the usual 0 to 100 image quality scale.
     */
    const val QUALITY_IMAGE_ENCODE = 100

    const val DOCUMENT_IMAGE_FRONT = "document_image_front"
    const val DOCUMENT_IMAGE_BACK = "document_image_back"

    const val IMAGE_JPEG = "image/jpeg"
    const val VIDEO_MP4 = "video/mp4"


    const val LIVENESS = "liveness"
    const val VIDEO = "selfie-video"
    const val NFC_IMAGE = "nfc-face"
    const val SINGLE_PAGE = "single-page"

    const val LIVENESS_VIDEO = "liveness-video"
    const val LIVENESS_FULL_FACE = "liveness-full-face"

    const val BLOB = "blob"
}
