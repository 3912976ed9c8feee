// Stand-in for the verification server and the liveness websocket server the library talks to: a small
// replacement written for this project's tests and example, with only the endpoints the library calls.
// The serving is handed on to okhttp's MockWebServer; every reply is computed from the request and from
// this server's own settings and state.
package com.sdk.getidlib.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Listens on 127.0.0.1 on a free port once started. The settings are read on every request, so
 * they may be set before start() and changed between requests.
 */
class StandInServer(
    private val documentsFile: File = File(
        System.getProperty("basedir", System.getProperty("user.dir")),
        "stubs/server/supported-documents.json"
    )
) {
    var apiKey = "stand-in-api-key"
    var tokenLifetimeSeconds = 3600
    var videoRecording = true
    var liveness = true
    var maxVideoDuration = 10
    var livenessTaskCount = 2
    var framesPerTask = 5

    class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

    /**
     * data is the JSON of the "data" part; parts are all the other parts, in the order received.
     */
    class Application(val id: String, val data: String, val parts: List<Part>) {
        fun part(name: String): Part? = parts.firstOrNull { it.name == name }
    }

    class Event(val name: String?, val stepPhase: String?, val json: String)

    private val issuedTokens = CopyOnWriteArrayList<String>()
    private val storedApplications = CopyOnWriteArrayList<Application>()
    private val recordedEvents = CopyOnWriteArrayList<Event>()
    private val tokenDeadlines = ConcurrentHashMap<String, Long>()
    private val livenessJwtDeadlines = ConcurrentHashMap<String, Long>()
    private val server = MockWebServer()

    val tokens: List<String> get() = issuedTokens.toList()
    val applications: List<Application> get() = storedApplications.toList()
    val events: List<Event> get() = recordedEvents.toList()
    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(): StandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /**
     * Closes the port. A request the library sent as the flow ended may still hold a worker;
     * MockWebServer then gives up waiting for it after 5 s, which leaves nothing listening anyway.
     */
    fun shutdown() {
        try {
            server.shutdown()
        } catch (e: IOException) {
            System.err.println("stand-in server: ${e.message}")
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (path.startsWith(LIVENESS_PATH)) return livenessUpgrade(path.removePrefix(LIVENESS_PATH))
        val method = if (path == "/sdk/v1/supported-documents") "GET" else "POST"
        if (request.method != method) return reply(405, "method-not-allowed", "$path takes $method")
        return when (path) {
            "/sdk/v1/token" -> token(request)
            "/sdk/v1/configuration" -> configuration(request)
            else -> when {
                !isLive(tokenDeadlines, bearer(request)) ->
                    reply(401, "unauthorized", "no valid Authorization: Bearer token")
                path == "/sdk/v1/supported-documents" -> supportedDocuments()
                path == "/sdk/v1/event" -> event(request)
                else -> {
                    val parts = multipart(request)
                        ?: return reply(400, "invalid-request", "$path takes a multipart/form-data body")
                    when (path) {
                        "/sdk/v1/document" -> document(parts)
                        "/sdk/v1/selfie" -> selfie(parts)
                        "/sdk/v1/verify-data" -> verifyData(parts)
                        else -> reply(404, "not-found", "no endpoint $path")
                    }
                }
            }
        }
    }

    private fun token(request: RecordedRequest): MockResponse {
        if (request.getHeader(API_KEY_HEADER) != apiKey) {
            return reply(401, "unauthorized", "missing or unknown API key")
        }
        val token = issue(tokenDeadlines)
        issuedTokens += token
        return ok(JsonObject().apply { addProperty("token", token) })
    }

    /**
     * Answered to the token client (API key, or the token it checks) and to the app client (bearer
     * token) alike; each reads its own fields.
     */
    private fun configuration(request: RecordedRequest): MockResponse {
        val jwt = "$url/?${request.body.clone().readUtf8()}".toHttpUrl().queryParameter("jwt")
        val valid = isLive(tokenDeadlines, jwt)
        // A live token in the form vouches for itself: a host hands the library a token without its API key.
        if (request.getHeader(API_KEY_HEADER) != apiKey && !isLive(tokenDeadlines, bearer(request)) && !valid) {
            return reply(401, "unauthorized", "neither a known API key nor a valid token")
        }
        val servers = JsonArray().apply { add("ws://127.0.0.1:${server.port}") }
        val body = JsonObject()
        body.addProperty("tokenIsValid", valid)
        if (valid) body.addProperty("tokenExpiresIn", millisLeft(tokenDeadlines, jwt) / 1000)
        body.add("sdkPermissions", JsonObject().apply {
            addProperty("videoRecording", videoRecording)
            addProperty("liveness", liveness)
            addProperty("maxVideoDuration", maxVideoDuration)
            if (liveness) add("livenessParams", JsonObject().apply { add("servers", servers) })
        })
        if (liveness && valid) {
            val livenessConfiguration = JsonObject().apply {
                add("servers", servers)
                addProperty("jwt", issue(livenessJwtDeadlines))
            }
            body.add("sdkConfiguration", JsonObject().apply { add("liveness", livenessConfiguration) })
        }
        body.addProperty("sessionId", UUID.randomUUID().toString())
        body.addProperty("traceId", UUID.randomUUID().toString())
        return ok(body)
    }

    private fun supportedDocuments(): MockResponse {
        val countries = JsonParser.parseString(documentsFile.readText()).asJsonObject.getAsJsonObject("countries")
        return ok(JsonObject().apply { add("countries", countries) })
    }

    private fun document(parts: List<Part>): MockResponse {
        val front = parts.any { it.name == "front" && isImage(it.bytes) }
        val back = parts.any { it.name == "back" && isImage(it.bytes) }
        val conclusion = when {
            front && back -> "all-sides-provided"
            front -> "back-side-missing"
            back -> "front-side-missing"
            else -> "unknown-sides"
        }
        return ok(JsonObject().apply {
            add("extractedData", JsonArray())
            addProperty("documentSidesConclusion", conclusion)
        })
    }

    private fun selfie(parts: List<Part>): MockResponse {
        val found = parts.any { it.name == "selfie" && isImage(it.bytes) }
        return ok(JsonObject().apply { addProperty("found", found) })
    }

    private fun verifyData(parts: List<Part>): MockResponse {
        val data = parts.firstOrNull { it.name == "data" }?.bytes?.toString(Charsets.UTF_8)
        if (data == null || parseObject(data) == null) {
            return reply(400, "invalid-data", "the data part is missing or not a JSON object")
        }
        val application = Application(UUID.randomUUID().toString(), data, parts.filter { it.name != "data" })
        storedApplications += application
        return ok(JsonObject().apply { addProperty("id", application.id) })
    }

    private fun event(request: RecordedRequest): MockResponse {
        val json = parseObject(request.body.clone().readUtf8())
            ?: return reply(400, "invalid-event", "the body is not a JSON object")
        val event = json.get("event")?.takeIf { it.isJsonObject }?.asJsonObject
        fun field(name: String) = event?.get(name)?.takeIf { it.isJsonPrimitive }?.asString
        recordedEvents += Event(field("name"), field("stepPhase"), json.toString())
        return ok(JsonObject())
    }

    private fun livenessUpgrade(jwt: String): MockResponse =
        if (isLive(livenessJwtDeadlines, jwt)) MockResponse().withWebSocketUpgrade(LivenessSession(jwt))
        else reply(401, "unauthorized", "unknown or expired liveness token")

    /**
     * One websocket session: a task per giveMeTask until livenessTaskCount tasks are complete, a
     * task being complete after framesPerTask frames of which one at least is an image; then the
     * artifacts (if needArtifacts came) and success.
     */
    private inner class LivenessSession(private val jwt: String) : WebSocketListener() {
        private val frames = mutableListOf<ByteArray>()
        private var needArtifacts = false
        private var tasksComplete = 0
        private var task: String? = null
        private var taskFrames = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!isLive(livenessJwtDeadlines, jwt)) {
                webSocket.close(1008, "401 liveness token expired")
                return
            }
            when (text) {
                "needArtifacts" -> needArtifacts = true
                "giveMeTask" -> if (tasksComplete < livenessTaskCount) {
                    task = TASKS[tasksComplete % TASKS.size]
                    taskFrames = 0
                    send(webSocket, "task") { addProperty("task", task) }
                } else {
                    finish(webSocket)
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (task == null) return
            frames += bytes.toByteArray()
            if (++taskFrames < framesPerTask) return
            task = null
            if (frames.takeLast(taskFrames).any { isImage(it) }) {
                tasksComplete++
                send(webSocket, "taskComplete")
            } else {
                send(webSocket, "failure") { addProperty("errorType", "noFace") }
            }
        }

        // OkHttp leaves answering the client's close frame to the listener.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun finish(webSocket: WebSocket) {
            if (needArtifacts && frames.isNotEmpty()) {
                // Not an encoder: the "video" is the frames received, one after the other.
                val video = Buffer().apply { frames.forEach { write(it) } }.readByteString()
                sendArtifact(webSocket, "video", video)
                frames.lastOrNull { isImage(it) }?.let { sendArtifact(webSocket, "fullFace", it.toByteString()) }
            }
            send(webSocket, "success")
        }

        private fun sendArtifact(webSocket: WebSocket, kind: String, bytes: ByteString) {
            send(webSocket, "artifactInfo") {
                add("artifactInfo", JsonObject().apply {
                    addProperty("kind", kind)
                    addProperty("signature", bytes.sha256().hex())
                })
            }
            webSocket.send(bytes)
        }

        private fun send(webSocket: WebSocket, messageType: String, fill: JsonObject.() -> Unit = {}) {
            webSocket.send(JsonObject().apply { addProperty("messageType", messageType); fill() }.toString())
        }
    }

    private fun issue(deadlines: MutableMap<String, Long>): String =
        UUID.randomUUID().toString().also {
            deadlines[it] = System.currentTimeMillis() + 1000L * tokenLifetimeSeconds
        }

    private fun millisLeft(deadlines: Map<String, Long>, token: String?): Long =
        token?.let { deadlines[it] }?.let { it - System.currentTimeMillis() } ?: 0

    private fun isLive(deadlines: Map<String, Long>, token: String?) = millisLeft(deadlines, token) > 0

    private fun bearer(request: RecordedRequest) = request.getHeader("Authorization")?.removePrefix("Bearer ")

    private fun multipart(request: RecordedRequest): List<Part>? {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return null
        return runCatching {
            MultipartReader(request.body.clone(), boundary).use { reader ->
                generateSequence { reader.nextPart() }.map { part ->
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    Part(
                        NAME.find(disposition)?.groupValues?.get(1).orEmpty(),
                        FILE_NAME.find(disposition)?.groupValues?.get(1),
                        part.headers["Content-Type"],
                        part.body.readByteArray()
                    )
                }.toList()
            }
        }.getOrNull()
    }

    private fun parseObject(json: String): JsonObject? =
        runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull()

    /**
     * A JPEG or PNG signature, and ImageIO can decode the whole of it.
     */
    private fun isImage(bytes: ByteArray): Boolean {
        val jpeg = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        val png = bytes.size > 8 && bytes[0] == 0x89.toByte() && String(bytes, 1, 3, Charsets.US_ASCII) == "PNG"
        return (jpeg || png) && runCatching { ImageIO.read(ByteArrayInputStream(bytes)) != null }.getOrDefault(false)
    }

    private fun ok(body: JsonObject) = reply(200, "ok", null, body)

    private fun reply(code: Int, status: String, error: String?, body: JsonObject = JsonObject()): MockResponse {
        body.addProperty("responseCode", code)
        body.addProperty("statusCode", status)
        body.add("errorMessage", error?.let {
            JsonObject().apply {
                addProperty("name", status)
                addProperty("message", it)
            }
        } ?: JsonNull.INSTANCE)
        return MockResponse()
            .setResponseCode(code)
            .setHeader("Content-Type", "application/json")
            .setBody(body.toString())
    }

    private companion object {
        // ServiceParams.API_KEY, the header the library's token client sends the key in
        const val API_KEY_HEADER = "apikey"
        const val LIVENESS_PATH = "/0.3/liveness/"
        val TASKS = listOf("smile", "closeEyes", "turnRight", "turnLeft")
        val NAME = Regex(";\\s*name=\"([^\"]*)\"")
        val FILE_NAME = Regex("filename=\"([^\"]*)\"")
    }
}
