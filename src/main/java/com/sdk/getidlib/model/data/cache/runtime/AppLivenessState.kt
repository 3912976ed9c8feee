/*
 * Holds liveness-check data in memory: a server list and two multipart upload parts. clean()
 * empties the list and nulls both parts.
 */
package com.sdk.getidlib.model.data.cache.runtime

import okhttp3.MultipartBody

class AppLivenessState {
    var servers: List<String>? = ArrayList()

    var livenessVideo: MultipartBody.Part? = defaultMedia()
    var livenessFullFace: MultipartBody.Part? = defaultMedia()


    fun clean() {
        servers = ArrayList()
        livenessVideo = defaultMedia()
        livenessFullFace = defaultMedia()
    }

    private fun defaultMedia(): MultipartBody.Part? {
        return null
    }

}
