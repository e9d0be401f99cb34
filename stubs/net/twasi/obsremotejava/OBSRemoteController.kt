// Stand-in for the obs-websocket-java client (net.twasi.obsremotejava), whose served versions lack
// members the app calls: only those members, speaking obs-websocket 4.x over Java-WebSocket with
// Gson.
package net.twasi.obsremotejava

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import net.twasi.obsremotejava.callbacks.Callback
import net.twasi.obsremotejava.callbacks.ErrorCallback
import net.twasi.obsremotejava.callbacks.StringCallback
import net.twasi.obsremotejava.events.responses.SwitchScenesResponse
import net.twasi.obsremotejava.requests.GetCurrentScene.GetCurrentSceneResponse
import net.twasi.obsremotejava.requests.GetSceneList.GetSceneListResponse
import net.twasi.obsremotejava.requests.GetStreamingStatus.GetStreamingStatusResponse
import net.twasi.obsremotejava.requests.ResponseBase
import net.twasi.obsremotejava.requests.TakeSourceScreenshot.TakeSourceScreenshotResponse
import org.java_websocket.client.WebSocketClient
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ServerHandshake

/**
 * The debug argument is ignored here, whereas the library passes it on to turn on debug logging.
 */
class OBSRemoteController(
        private val address: String,
        debug: Boolean,
        private val password: String?,
        autoConnect: Boolean
) {
    var isFailed = false
        private set

    private val gson = Gson()
    private val messageIds = AtomicInteger()
    private var socket: WebSocketClient? = null
    /** Reply classes and callbacks, by message-id for requests and by update-type for events. */
    private val handlers = ConcurrentHashMap<String, Pair<Class<out ResponseBase>, Callback>>()
    private var onConnect: Callback? = null
    private var onDisconnect: Callback? = null
    private var onConnectionFailed: StringCallback? = null
    private var onError: ErrorCallback? = null

    private class AuthRequiredResponse(
            val authRequired: Boolean,
            val challenge: String?,
            val salt: String?
    ) : ResponseBase()

    init {
        if (autoConnect) connect()
    }

    fun connect() {
        isFailed = false
        val uri = try {
            URI(address)
        } catch (e: Exception) {
            return fail("Invalid address $address: ${e.message}")
        }
        socket = object : WebSocketClient(uri) {
            override fun onOpen(handshake: ServerHandshake) = authenticate()

            override fun onMessage(message: String) = receive(message)

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                if (code == CloseFrame.NEVER_CONNECTED) fail("Could not connect to $address: $reason")
                else if (!isFailed) onDisconnect?.run(null)
            }

            override fun onError(e: Exception) {
                if (isOpen) onError?.run(e.message ?: e.toString(), e)
            }
        }.apply { connect() }
    }

    fun disconnect() {
        socket?.close()
    }

    fun registerConnectCallback(callback: Callback) { onConnect = callback }
    fun registerDisconnectCallback(callback: Callback) { onDisconnect = callback }
    fun registerConnectionFailedCallback(callback: StringCallback) { onConnectionFailed = callback }
    fun registerOnError(callback: ErrorCallback) { onError = callback }
    fun registerSwitchScenesCallback(callback: Callback) = on("SwitchScenes", callback, SwitchScenesResponse::class.java)
    fun registerRecordingStartedCallback(callback: Callback) = on("RecordingStarted", callback)
    fun registerRecordingStoppedCallback(callback: Callback) = on("RecordingStopped", callback)
    fun registerStreamStartedCallback(callback: Callback) = on("StreamStarted", callback)
    fun registerStreamStoppedCallback(callback: Callback) = on("StreamStopped", callback)

    fun setCurrentScene(sceneName: String, callback: Callback) =
            send("SetCurrentScene", callback, fields = mapOf("scene-name" to sceneName))
    fun getCurrentScene(callback: Callback) = send("GetCurrentScene", callback, GetCurrentSceneResponse::class.java)
    fun getScenes(callback: Callback) = send("GetSceneList", callback, GetSceneListResponse::class.java)
    fun getStreamingStatus(callback: Callback) =
            send("GetStreamingStatus", callback, GetStreamingStatusResponse::class.java)
    fun startStreaming(callback: Callback) = send("StartStreaming", callback)
    fun stopStreaming(callback: Callback) = send("StopStreaming", callback)
    fun startRecording(callback: Callback) = send("StartRecording", callback)
    fun stopRecording(callback: Callback) = send("StopRecording", callback)
    fun takeSourceScreenshot(sourceName: String, embedPictureFormat: String, callback: Callback) =
            send("TakeSourceScreenshot", callback, TakeSourceScreenshotResponse::class.java,
                    mapOf("sourceName" to sourceName, "embedPictureFormat" to embedPictureFormat))

    private fun on(updateType: String, callback: Callback, type: Class<out ResponseBase> = ResponseBase::class.java) {
        handlers[updateType] = type to callback
    }

    private fun send(
            requestType: String,
            callback: Callback,
            type: Class<out ResponseBase> = ResponseBase::class.java,
            fields: Map<String, String> = emptyMap()
    ) {
        val messageId = messageIds.incrementAndGet().toString()
        handlers[messageId] = type to callback
        socket?.send(gson.toJson(fields + mapOf("request-type" to requestType, "message-id" to messageId)))
    }

    private fun receive(message: String) {
        val json = JsonParser.parseString(message).asJsonObject
        val messageId = json["message-id"]?.asString
        val handler = if (messageId != null) handlers.remove(messageId) else handlers[json["update-type"]?.asString]
        handler?.let { (type, callback) -> callback.run(gson.fromJson(json, type)) }
    }

    private fun authenticate() = send("GetAuthRequired", Callback { r ->
        val auth = r as AuthRequiredResponse
        if (!auth.authRequired) onConnect?.run(auth)
        else send("Authenticate", Callback { reply ->
            if (reply?.status == "ok") onConnect?.run(reply)
            else fail("Authentication failed: ${reply?.error}")
        }, fields = mapOf("auth" to sha256(sha256(password.orEmpty() + auth.salt) + auth.challenge)))
    }, AuthRequiredResponse::class.java)

    private fun fail(message: String) {
        isFailed = true
        socket?.close()
        onConnectionFailed?.run(message)
    }

    private fun sha256(text: String): String =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))
}
