/*
 * Keeps selfie and document capture state by reading and writing fields of an injected
 * AppPhotoState, and sends a selfie to the backend to be checked. Each getter returns what the
 * matching setter last wrote, so the class holds no state of its own beyond its three
 * dependencies. The selfie video duration has two writers: configSelfieParams always sets it,
 * while setVideoDurationPermission sets it only for a non-null value. checkSelfie sends whatever
 * the AppSetupState identifiers hold when it is called.
 */
package com.sdk.getidlib.model.data.repository.photo

import com.google.gson.GsonBuilder
import com.sdk.getidlib.app.common.objects.PhotoEnum
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.model.app.selfie.SelfieConfig
import com.sdk.getidlib.model.data.cache.runtime.AppPhotoState
import com.sdk.getidlib.model.data.cache.runtime.AppSetupState
import com.sdk.getidlib.model.entity.base.RequestMetadata
import com.sdk.getidlib.model.entity.selfie.SelfieData
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

internal class PhotoRepositoryImpl(
    private val photoState: AppPhotoState,
    private val setupState: AppSetupState,
    private val networkComponent: NetworkComponent
) : PhotoRepository {

    /**
     * Copies both settings from config. A later setVideoDurationPermission call with a non-null
     * value overrides the duration: config 5 followed by permission 10 makes
     * getSelfieVideoDuration return 10.
     */
    override fun configSelfieParams(config: SelfieConfig) {
        photoState.selfieVideoSecondsDuration = config.selfieVideoSecondsDuration
        photoState.isShowGuideline = config.isShowGuidelines
    }

    override fun isShowGuideline(): Boolean {
        return photoState.isShowGuideline
    }

    /**
     * Null leaves the stored duration unchanged, so a config value of 5 survives a call with null.
     */
    override fun setVideoDurationPermission(maxVideoDuration: Int?) {
        if (maxVideoDuration != null) {
            photoState.selfieVideoSecondsDuration = maxVideoDuration
        }
    }

    override fun getSelfieVideoDuration(): Int {
        return photoState.selfieVideoSecondsDuration
    }

    override fun onUpdateFrontDocumentMedia(media: File?) {
        photoState.frontDocumentMedia = media
    }

    override fun getFrontDocumentMedia(): File? {
        return photoState.frontDocumentMedia
    }

    override fun onUpdateBackDocumentMedia(media: File?) {
        photoState.backDocumentMedia = media
    }

    override fun getBackDocumentMedia(): File? {
        return photoState.backDocumentMedia
    }

    override fun onUpdateSelfieMediaPic(mediaPic: File?) {
        photoState.selfieMediaPic = mediaPic
    }

    override fun getSelfieMediaPic(): File? {
        return photoState.selfieMediaPic
    }

    override fun onUpdateSelfieMediaVideo(mediaVideo: File?) {
        photoState.selfieMediaVideo = mediaVideo
    }

    override fun getSelfieMediaVideo(): File? {
        return photoState.selfieMediaVideo
    }

    /**
     * Null keeps the previous permission flag instead of clearing it.
     */
    override fun setVideoPermission(videoPermission: Boolean?) {
        if (videoPermission != null) {
            photoState.isVideoPermission = videoPermission
        }
    }

    override fun getVideoPermission(): Boolean {
        return photoState.isVideoPermission
    }

    override suspend fun checkSelfie(file: File): Response<SelfieData>? {
        // Builds the metadata part from the setup state's session id, trace id, SDK version and
        // platform. It is serialized to pretty-printed JSON and sent as a part typed
        // multipart/form-data.
        val gson = GsonBuilder().setPrettyPrinting().create()
        val metadata = RequestMetadata(
            setupState.sessionId,
            setupState.traceId,
            setupState.sdkVersion,
            setupState.platform
        )
        val metadataJson = gson.toJson(metadata)
        val metadataRequestBody: RequestBody =
            metadataJson.toRequestBody(
                "multipart/form-data".toMediaTypeOrNull()
            )

        // The part name is the enum name lowercased in the root locale and the filename is always
        // "blob"; the server sees the field name, not the local file name.
        val selfiePhoto = MultipartBody.Part.createFormData(
            PhotoEnum.SELFIE.name.lowercase(),
            "blob",
            file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        )
        // The file is labelled image/jpeg whatever its contents. The nullable response from
        // appService is returned as is, with no status checks.
        return networkComponent.appService().checkSelfie(metadataRequestBody, selfiePhoto)
    }
}
