/*
 * Runs a liveness check over a websocket. startDetecting tries each configured server in order
 * with a blocking connect, keeps the first that opens, and asks it for artifacts and a task. Text
 * frames then pass tasks, warnings, failures, completions and success to the detect listener. An
 * "artifactInfo" frame sets fileType so that the next binary frame is stored in the shared
 * AppLivenessState as a video or full-face multipart part. Callers set the detect listener before
 * messages arrive and the events listener through init; giveTask and sendFrame need the client
 * that startDetecting creates.
 */
package com.sdk.getidlib.model.data.repository.liveness

import android.util.Log
import com.google.gson.Gson
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.model.app.liveness.LivenessConfig
import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.model.data.cache.runtime.AppLivenessState
import com.sdk.getidlib.model.entity.liveness.LivenessResponse
import com.sdk.getidlib.presentation.features.liveness.DetectListener
import com.sdk.getidlib.presentation.features.liveness.EventsListener
import java.net.URI
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * Keeps one websocket client at a time. Captured artifacts go into appLivenessState, and the JWT
 * for the socket path is read from preferences.
 */
internal class LivenessRepositoryImpl(
    private val appLivenessState: AppLivenessState,
    private val preferences: AppPreferences
) :
    LivenessRepository {

    private var livenessConfig: LivenessConfig? = null
    private var eventListener: EventsListener? = null
    private var detectListener: DetectListener? = null
    /**
     * Reassigned for each server tried in startDetecting, so after the loop it holds the last
     * client created, whether or not it opened.
     */
    private lateinit var mWebSocketClient: WebSocketClient
    // Kind of the next binary artifact: 0 = video, 1 = full face image
    private var fileType = -1

    override fun configLivenessState(config: LivenessConfig) {
        livenessConfig = config
    }

    /**
     * The listener is stored before startDetecting runs because the fatal-error paths there
     * dereference eventListener with !!.
     */
    override fun init(listener: EventsListener) {
        eventListener = listener
        startDetecting()
    }

    /**
     * The isInitialized check lets dispose run before any client exists, for example after an
     * empty server list. Once eventListener is null, giveTask's safe call skips the fatal screen.
     */
    override fun dispose() {
        if (this::mWebSocketClient.isInitialized) {
            mWebSocketClient.close()
        }
        eventListener = null
    }

    override fun setLivenessServers(servers: List<String>?) {
        appLivenessState.servers = servers
    }

    /**
     * Returns only the first entry: servers ["S1", "S2"] give "S1", and a null or empty list gives
     * the empty string.
     */
    override fun getLivenessServers(): String {
        val livenessServers = appLivenessState.servers
        return if (livenessServers.isNullOrEmpty()) String.empty else livenessServers[0]
    }

    override fun startDetecting() {
        // Appended to each server base, so a server S yields S + "/0.3/liveness/" + the stored
        // JWT.
        val livenessPath = "/0.3/liveness/" + preferences.livenessJwt
        var webSocketEndPointUrl = "wss://liveness.sdk.example/0.3/liveness/jwt"
        val servers = appLivenessState.servers
        // With a null or empty server list no client is created and the fatal screen is shown, as
        // when no configured server can be reached.
        if (servers.isNullOrEmpty()) {
            Log.e("SDK error", "Liveness failed")
            eventListener!!.showFatalErrorScreen()
        } else {
            // Servers are tried in list order, and the loop stops at the first one whose
            // connection opens.
            for (server in servers) {
                webSocketEndPointUrl = server + livenessPath
                val uri = URI(webSocketEndPointUrl)
                mWebSocketClient = object : WebSocketClient(uri) {
                    override fun onOpen(serverHandshake: ServerHandshake) {
                        Log.i("Websocket", "Opened")
                    }

                    // A binary frame is stored only when fileType is 0 or 1, so bytes arriving
                    // before any artifactInfo are dropped. fileType is not reset, so a later frame
                    // of the same kind overwrites the stored part.
                    override fun onMessage(blob: ByteBuffer?) {
                        super.onMessage(blob)
                        val artifactBytes = ByteArray(blob!!.remaining())
                        // Copies the remaining bytes of the buffer into artifactBytes, which advances
                        // the buffer position to its limit.
                        blob[artifactBytes]
                        if (fileType == 0) {
                            val reqFile =
                                RequestBody.create("video/mp4".toMediaTypeOrNull(), artifactBytes)
                            appLivenessState.livenessVideo =
                                MultipartBody.Part.createFormData("liveness-video", "blob", reqFile)
                        } else if (fileType == 1) {
                            val reqFile =
                                RequestBody.create("image/jpeg".toMediaTypeOrNull(), artifactBytes)
                            appLivenessState.livenessFullFace = MultipartBody.Part.createFormData(
                                "liveness-full-face",
                                "blob",
                                reqFile
                            )
                        }
                    }

                    // Each text frame is parsed from JSON, and a messageType not matched below is
                    // ignored.
                    override fun onMessage(message: String) {
                        Log.e("TAG message", message)
                        val response = Gson().fromJson(
                            message,
                            LivenessResponse.LivenessDataResponse::class.java
                        )
                        when (response.messageType) {
                            "task" -> {
                                detectListener!!.startTask(response.task)
                            }
                            "artifactInfo" -> {
                                val info = response.artifactInfo
                                if (info != null) {
                                    if (info.kind == "video") {
                                        fileType = 0
                                    } else if (info.kind == "fullFace") {
                                        fileType = 1
                                    }
                                }
                            }
                            "warning" -> {
                                val warning = response.warning
                                if (warning != null) {
                                    handleWarning(warning)
                                }
                            }
                            "failure" -> {
                                val failure = response.errorType
                                failure?.let { handleFailure(it) }
                            }
                            "taskComplete" -> {
                                detectListener!!.taskComplete()
                                // Launched rather than called directly, so the next task request
                                // waits one second and runs on the main dispatcher instead of this
                                // websocket callback thread.
                                GlobalScope.launch(Dispatchers.Main) {
                                    delay(1000)
                                    giveTask()
                                }
                            }
                            "success" -> {
                                detectListener!!.success()
                            }
                        }
                    }

                    override fun onClose(code: Int, closedMessage: String, remote: Boolean) {
                        Log.i("Websocket", "Closed $closedMessage")
                        // Only a close message that contains "401" shows the fatal screen; any
                        // other close is just logged.
                        if (closedMessage.contains("401")) {
                            eventListener!!.showFatalErrorScreen()
                        }
                    }

                    override fun onError(e: Exception) {
                        // An error on an open connection asks for the next task. A reconnect can't
                        // start on this websocket thread, so a closed connection waits for the next
                        // giveTask from outside it.
                        if (isOpen) giveTask()
                        Log.i("Websocket", "Error " + e.message)
                    }
                }
                // Waits until the handshake succeeds or fails, so the isOpen check below reflects
                // this server's result.
                mWebSocketClient.connectBlocking()
                Log.i("Websocket", server)
                val connection = mWebSocketClient.connection
                if (!connection.isOpen) {
                    Log.i("Websocket", "Continue")
                    // The fatal screen is shown only when the failing server's first index is the
                    // last index. For [A, B], a failure on B shows it; if the last entry repeats
                    // an earlier one, indexOf returns the earlier index and no screen is shown.
                    if (servers.indexOf(server) == servers.size - 1) {
                        Log.e("SDK error", "Liveness failed")
                        eventListener!!.showFatalErrorScreen()
                    }
                } else {
                    // The session always opens with needArtifacts before the first giveMeTask, and
                    // break keeps this open client in mWebSocketClient.
                    mWebSocketClient.send("needArtifacts")
                    giveTask()
                    break
                }
            }
        }
    }

    private fun handleFailure(failure: String) {
        detectListener!!.failure(failure)
    }

    private fun handleWarning(warning: LivenessResponse.LivenessWarning) {
        detectListener!!.warning(warning)
    }

    /**
     * Uses the lateinit client, so it must run after startDetecting has created one; otherwise the
     * property access throws.
     */
    override fun giveTask() {
        val connection = mWebSocketClient.connection
        if (connection.isOpen) {
            mWebSocketClient.send("giveMeTask")
        } else {
            // Reconnects with the same URI, then asks again for artifacts before the task,
            // matching the order used on the first connect. A failed reconnect shows the fatal
            // screen, as a failed first connect does.
            if (mWebSocketClient.reconnectBlocking()) {
                mWebSocketClient.send("needArtifacts")
                mWebSocketClient.send("giveMeTask")
            } else {
                eventListener?.showFatalErrorScreen()
            }
        }
    }

    /**
     * Returns the part stored by the last video binary frame, or null until one arrives.
     */
    override fun getLivenessVideo(): MultipartBody.Part? {
        return appLivenessState.livenessVideo
    }

    /**
     * Returns the part stored by the last full-face binary frame, or null until one arrives.
     */
    override fun getLivenessFullFace(): MultipartBody.Part? {
        return appLivenessState.livenessFullFace
    }

    override fun setupDetectListener(listener: DetectListener) {
        detectListener =
            listener
    }

    /**
     * Sends the raw bytes as a single binary frame on the current client.
     */
    override fun sendFrame(data: ByteArray) {
        mWebSocketClient.send(data)
    }
}
