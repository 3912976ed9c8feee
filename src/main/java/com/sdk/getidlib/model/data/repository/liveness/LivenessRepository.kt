/*
 * Contract for a liveness session: configuring state and servers, attaching event and detect
 * listeners, starting detection and sending frame bytes, then getting the video and full-face
 * results as multipart parts.
 */
package com.sdk.getidlib.model.data.repository.liveness

import com.sdk.getidlib.model.app.liveness.LivenessConfig
import com.sdk.getidlib.presentation.features.liveness.DetectListener
import com.sdk.getidlib.presentation.features.liveness.EventsListener
import okhttp3.MultipartBody

interface LivenessRepository {
    fun configLivenessState(config: LivenessConfig)
    fun init(listener: EventsListener)
    fun dispose()
    fun setLivenessServers(servers: List<String>?)
    /**
     * Servers are set as a nullable list but read back as one String.
     */
    fun getLivenessServers(): String
    fun startDetecting()
    fun setupDetectListener(listener: DetectListener)
    fun sendFrame(data: ByteArray)
    fun giveTask()
    fun getLivenessVideo(): MultipartBody.Part?
    fun getLivenessFullFace(): MultipartBody.Part?
}
