/*
 * Holds captured document and selfie files plus selfie-video settings in memory. clean() restores
 * every field to its initial value.
 */
package com.sdk.getidlib.model.data.cache.runtime

import java.io.File

class AppPhotoState {

    var selfieVideoSecondsDuration = defaultSelfieVideoSecondsDuration()
    var frontDocumentMedia: File? = defaultMedia()
    var backDocumentMedia: File? = defaultMedia()
    var selfieMediaPic: File? = defaultMedia()
    var selfieMediaVideo: File? = defaultMedia()
    var isVideoPermission = false
    var isShowGuideline = true

    fun clean() {
        selfieVideoSecondsDuration = defaultSelfieVideoSecondsDuration()
        frontDocumentMedia = defaultMedia()
        backDocumentMedia = defaultMedia()
        selfieMediaPic = defaultMedia()
        selfieMediaVideo = defaultMedia()
        isVideoPermission = false
        isShowGuideline = true
    }


    /**
     * This method can only lower the duration. A null input is ignored, and a larger value keeps
     * the current one. For example, with a current value of 3, an input of 10 gives 3 and an input
     * of 2 gives 2. After clean(), the value goes back to 3.
     */
    fun setSelfieVideoSecondsDuration(maxVideoDuration: Int?) {
        if (maxVideoDuration != null) {
            selfieVideoSecondsDuration = Math.min(maxVideoDuration, selfieVideoSecondsDuration)
        }
    }

    private fun defaultSelfieVideoSecondsDuration(): Int {
        return 3
    }

    private fun defaultMedia(): File? {
        return null
    }
}
