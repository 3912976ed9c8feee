/*
 * Builds and sends one multipart submission of everything gathered during verification.
 * sendEnvelopedApp turns a JSON request into a text part. That request carries the JWT and user
 * data, whose application part getEA assembles from setup metadata, consent and form fields, and
 * document details. Captured media from the photo, video, NFC and liveness repositories become
 * named multipart parts, and form fields of file type become extra parts. Every value is read from
 * the injected repositories at call time, so the submission reflects whatever they hold when it is
 * called.
 */
package com.sdk.getidlib.model.data.repository.loading

import com.google.gson.GsonBuilder
import com.sdk.getidlib.app.common.objects.PhotoEnum
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.app.utils.getCurrentDateTime
import com.sdk.getidlib.app.utils.getIPAddress
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.model.data.repository.consent.ConsentRepository
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.liveness.LivenessRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepository
import com.sdk.getidlib.model.entity.ea.Document
import com.sdk.getidlib.model.entity.ea.EnvelopedAppRequest
import com.sdk.getidlib.model.entity.ea.EnvelopedApplication
import com.sdk.getidlib.model.entity.ea.Face
import com.sdk.getidlib.model.entity.ea.Field
import com.sdk.getidlib.model.entity.ea.Metadata
import com.sdk.getidlib.model.entity.ea.NFCContent
import com.sdk.getidlib.model.entity.ea.UserData
import com.sdk.getidlib.model.entity.ea.VerifyDataResponse
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Holds no state of its own; each call reads the injected repositories afresh.
 */
internal class LoadingRepositoryImpl(
    private val setupRepository: SetupRepository,
    private val consentRepository: ConsentRepository,
    private val documentTypeRepository: DocumentTypeRepository,
    private val formRepository: FormRepository,
    private val photoRepository: PhotoRepository,
    private val livenessRepository: LivenessRepository,
    private val videoRecordingRepository: VideoRecordingRepository,
    private val networkComponent: NetworkComponent
) : LoadingRepository {

    /**
     * Returns the Retrofit response unchanged, so callers must check success and body themselves.
     * Any media source that is absent in its repository is passed to sendEA as null.
     */
    override suspend fun sendEnvelopedApp(): Response<VerifyDataResponse> {
        val gson = GsonBuilder().setPrettyPrinting().create()
        val envelopedAppRequest = EnvelopedAppRequest().apply {
            jwt = networkComponent.tokenManager.getJwt()
            userData = getUserData()
        }
        // The JSON is pretty-printed and sent as a text part typed multipart/form-data.
        val eaJson = gson.toJson(envelopedAppRequest)
        val eaRequestBody = eaJson.toRequestBody("multipart/form-data".toMediaTypeOrNull())
        // Collected from the form groups before the media parts are built; see getAdditionalFiles.
        val additionalFiles = getAdditionalFiles()

        // Without a back side the front image is sent as a single-page document
        val frontPhoto = photoRepository.getFrontDocumentMedia()?.let {
            // Example: front present and back absent gives a part named single-page; front and
            // back both present give parts named front and back.
            if (photoRepository.getBackDocumentMedia() == null) {
                val requestFile = it.asRequestBody("image/jpeg".toMediaTypeOrNull())
                MultipartBody.Part.createFormData("single-page", "blob", requestFile)
            } else {
                getPhoto(PhotoEnum.FRONT)
            }
        }

        // Each media part is built only when its source is non-null, which is the precondition the
        // !! reads in getPhoto rely on.
        val backPhoto =
            photoRepository.getBackDocumentMedia()?.let { getPhoto(PhotoEnum.BACK) }
        val selfiePhoto =
            photoRepository.getSelfieMediaPic()?.let { getPhoto(PhotoEnum.SELFIE) }
        val video = videoRecordingRepository.getVideo()?.let { getPhoto(PhotoEnum.VIDEO) }
        val nfcFace = documentTypeRepository.getNfcFile()?.let { getPhoto(PhotoEnum.NFC_FACE) }

        // Liveness items are passed as the repository returns them and do not go through getPhoto.
        val livenessVideo = livenessRepository.getLivenessVideo()
        val livenessFullFace = livenessRepository.getLivenessFullFace()

        // Argument order matters here: sendEA takes nfcFace before video, unlike the order in
        // which they are built above.
        return networkComponent.appService().sendEA(
            eaRequestBody, frontPhoto, backPhoto, selfiePhoto, nfcFace, video,
            livenessVideo, livenessFullFace, additionalFiles
        )
    }

    /**
     * Walks every form group and, for each field of FILE type with a file attached, adds a JPEG
     * part with filename blob. The part is named by the field title, lowercased under the default
     * locale. Example: a FILE field titled Proof Of Address gives a part named proof of address. A
     * field with a null title throws at the !!.
     */
    private fun getAdditionalFiles(): MutableList<MultipartBody.Part>? {
        val additionalFiles: MutableList<MultipartBody.Part> = mutableListOf()
        formRepository.getFormFields().forEach { fields ->
            val listFormField = fields.value
            listFormField.filter { it.valueType == FormValueType.FILE && it.file != null }
                .forEach { formField ->
                    listFormField.takeIf { field ->
                        field.size > 0
                    }?.also {
                        val requestFile =
                            formField.file!!.asRequestBody("image/jpeg".toMediaTypeOrNull())
                        additionalFiles.add(
                            MultipartBody.Part.createFormData(
                                formField.title!!.lowercase(Locale.getDefault()), "blob", requestFile
                            )
                        )
                    } ?: return null
                }
        }
        return additionalFiles
    }

    /**
     * Maps a media kind to its part name and content type, then reads that kind's source with !!,
     * so callers must check for null first. Example: SELFIE gives selfie with image/jpeg, and
     * VIDEO gives selfie-video with video/mp4.
     */
    private fun getPhoto(photoType: PhotoEnum): MultipartBody.Part {
        var requestFile: RequestBody
        var key: String
        when (photoType) {
            PhotoEnum.FRONT -> {
                // The default locale's lowercase rules apply to this key and the back key, so the
                // resulting name can depend on the device locale.
                key = PhotoEnum.FRONT.name.lowercase(Locale.getDefault())
                requestFile = photoRepository.getFrontDocumentMedia()!!
                    .asRequestBody("image/jpeg".toMediaTypeOrNull())
            }
            PhotoEnum.BACK -> {
                key = PhotoEnum.BACK.name.lowercase(Locale.getDefault())
                requestFile = photoRepository.getBackDocumentMedia()!!
                    .asRequestBody("image/jpeg".toMediaTypeOrNull())
            }
            PhotoEnum.SELFIE -> {
                key = PhotoEnum.SELFIE.name.lowercase()
                requestFile = photoRepository.getSelfieMediaPic()!!
                    .asRequestBody("image/jpeg".toMediaTypeOrNull())
            }
            PhotoEnum.VIDEO -> {
                key = "selfie-video"
                requestFile = videoRecordingRepository.getVideo()!!
                    .asRequestBody("video/mp4".toMediaTypeOrNull())
            }
            PhotoEnum.NFC_FACE -> {
                // NFC_FACE becomes "nfc-face"; this lowercase() uses the root locale, as the selfie
                // branch does and unlike the front and back branches.
                key = PhotoEnum.NFC_FACE.name.replace("_", "-").lowercase()
                requestFile = documentTypeRepository.getNfcFile()!!
                    .asRequestBody("image/jpeg".toMediaTypeOrNull())
            }
        }

        // Every part uses the filename blob, so parts are told apart only by their key.
        return MultipartBody.Part.createFormData(key, "blob", requestFile)
    }

    private fun getUserData(): UserData {
        return UserData(application = getEA())
    }

    /**
     * Metadata, fields and faces are set first. Documents are attached only when the first one has
     * a document type; otherwise an empty list is sent rather than null.
     */
    private fun getEA(): EnvelopedApplication {
        val envelopedApplication = EnvelopedApplication().apply {
            metadata = getMetaData()
            fields = getFields()
            faces = getFaces()
        }
        val documents = getDocuments()
        if (documents.isNotEmpty() && documents[0].documentType != null)
            envelopedApplication.documents = documents
        else
            envelopedApplication.documents = listOf()
        return envelopedApplication
    }

    /**
     * Reads device and setup values at call time, so submissionTime is the moment the request is
     * built.
     */
    private fun getMetaData(): Metadata {
        val ip = getIPAddress()
        val submitTime = getCurrentDateTime()
        val locale = setupRepository.getLocale()
        val sdkVersion = setupRepository.getSdkVersion()
        val deviceId = setupRepository.getDeviceId()
        // platform and livenessSchemaVersion are fixed strings, not read from setup.
        return Metadata(
            ipAddress = ip,
            platform = "android",
            submissionTime = submitTime,
            sdkVersion = sdkVersion,
            locale = locale,
            deviceId = deviceId,
            extentions = setupRepository.getExtensions(),
            livenessSchemaVersion = "0.3",
        )
    }

    /**
     * Starts with a boolean consent field whose content is true or false as text, then adds form
     * fields. Example: a checked consent gives contentType boolean, category consent and content
     * true.
     */
    private fun getFields(): MutableList<Field> {
        val mutableListField = mutableListOf<Field>()
        val consentCheckState = consentRepository.getCheckBoxConsentState()
        mutableListField.add(Field(contentType = "boolean", category = "consent", content = consentCheckState.toString()))
        // The hidden fields are one more group, sent once after the forms' fields.
        (formRepository.getFormFields().values + listOf(formRepository.getHiddenFields())).forEach { listFormField ->
            listFormField.filter {
                !((it.value.isEmpty() && it.isOptional == true) || it.valueType == FormValueType.FILE)
            }.also {
                listFormField.forEach {
                    // TEXT, CUSTOM and FILE all map to string, while SEX, DATE and COUNTRY keep
                    // their own type names.
                    val type = when (it.valueType) {
                        FormValueType.TEXT -> "string"
                        FormValueType.SEX -> "sex"
                        FormValueType.DATE -> "date"
                        FormValueType.COUNTRY -> "country"
                        FormValueType.CUSTOM -> "string"
                        FormValueType.FILE -> "string"
                    }
                    // Only non-empty values are sent, and the field's name becomes the category.
                    // Example: a COUNTRY field named nationality holding a value gives contentType
                    // country, category nationality and that value as content.
                    if (it.value.isNotEmpty()) {
                        mutableListField.add(
                            Field(
                                contentType = type,
                                category = it.name,
                                content = it.value
                            )
                        )
                    }
                }
            }
        }
        return mutableListField
    }

    /**
     * Returns a single document built from the chosen country and document type. A null from
     * either getter throws at its !!.
     */
    private fun getDocuments(): MutableList<Document> {
        val mutableListDocument = mutableListOf<Document>()
        val document = Document().apply {
            issuingCountry = documentTypeRepository.getCountry()!!.countryCode
            documentType = documentTypeRepository.getDocument()!!.name
            // The NFC record is wrapped in NFCContent as the repository returns it.
            nfc = NFCContent(documentTypeRepository.getNfcRecord())
            fromGallery = documentTypeRepository.getFromGallery()
        }
        mutableListDocument.add(document)
        return mutableListDocument
    }

    /**
     * Always returns an empty list, so faces is sent empty.
     */
    private fun getFaces(): MutableList<Face> {
        return mutableListOf()
    }
}
