/*
 * Declares the contract for keeping the captured front and back document files, the selfie picture
 * and video, and the selfie display and video settings. It also declares a suspend call that
 * submits a selfie file to be checked over the network.
 */
package com.sdk.getidlib.model.data.repository.photo

import com.sdk.getidlib.model.app.selfie.SelfieConfig
import com.sdk.getidlib.model.entity.selfie.SelfieData
import java.io.File
import retrofit2.Response

interface PhotoRepository {

    fun configSelfieParams(config: SelfieConfig)

    fun isShowGuideline(): Boolean

    fun getSelfieVideoDuration(): Int

    fun onUpdateFrontDocumentMedia(media: File?)

    fun getFrontDocumentMedia() : File?

    fun onUpdateBackDocumentMedia(media: File?)

    fun getBackDocumentMedia() : File?

    fun onUpdateSelfieMediaPic(mediaPic: File?)

    fun getSelfieMediaPic() : File?

    fun onUpdateSelfieMediaVideo(mediaVideo: File?)

    fun getSelfieMediaVideo() : File?

    fun setVideoPermission(videoPermission: Boolean?)

    fun getVideoPermission() : Boolean

    /**
     * The duration is nullable; the shown implementation ignores null.
     */
    fun setVideoDurationPermission(maxVideoDuration: Int?)

    suspend fun checkSelfie(file: File) : Response<SelfieData>?
}
