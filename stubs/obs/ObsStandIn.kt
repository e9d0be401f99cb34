// Stand-in for OBS Studio, a host program that can't run here: an obs-websocket 4.x server for the
// requests the app sends, with its own scenes, current scene, streaming and recording state and
// password. Start: ObsStandIn(port, password or null, scene names).start(), or main below.
package obs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.imageio.ImageIO
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class ObsStandIn(port: Int, private val password: String?, val scenes: List<String>) :
        WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    @Volatile var currentScene = scenes.first()
    @Volatile var streaming = false
    @Volatile var recording = false
    private val gson = Gson()
    private val random = SecureRandom()

    /** A connection's authentication: its last challenge and salt, and whether it has passed. */
    private class Session(var challenge: String = "", var salt: String = "", var authenticated: Boolean = false)

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = conn.setAttachment(Session())

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onStart() {}

    override fun onMessage(conn: WebSocket, message: String) {
        val request = JsonParser.parseString(message).asJsonObject
        val type = request["request-type"]?.asString
        val reply = JsonObject()
        reply.add("message-id", request["message-id"])
        val error = answer(conn.getAttachment(), type, request, reply)
        reply.addProperty("status", if (error == null) "ok" else "error")
        error?.let { reply.addProperty("error", it) }
        println("$type: ${error ?: "ok"}")
        conn.send(reply.toString())
    }

    /** Fills the reply to one request and returns null, or returns the error. */
    private fun answer(session: Session, type: String?, request: JsonObject, reply: JsonObject): String? {
        if (password != null && !session.authenticated && type != "GetAuthRequired" && type != "Authenticate") {
            return "Not Authenticated"
        }
        when (type) {
            "GetAuthRequired" -> {
                reply.addProperty("authRequired", password != null)
                if (password != null) {
                    session.challenge = token()
                    session.salt = token()
                    reply.addProperty("challenge", session.challenge)
                    reply.addProperty("salt", session.salt)
                }
            }
            "Authenticate" -> {
                if (password == null) return "Authentication is not enabled"
                val expected = sha256(sha256(password + session.salt) + session.challenge)
                if (session.challenge.isEmpty() || request["auth"]?.asString != expected) {
                    return "Authentication Failed."
                }
                session.authenticated = true
            }
            "GetSceneList" -> {
                reply.addProperty("current-scene", currentScene)
                // Each scene goes out with its name only, whereas OBS also lists the sources of
                // each scene.
                reply.add("scenes", gson.toJsonTree(scenes.map { mapOf("name" to it) }))
            }
            "GetCurrentScene" -> reply.addProperty("name", currentScene)
            "SetCurrentScene" -> {
                val scene = request["scene-name"]?.asString
                if (scene == null || scene !in scenes) return "requested scene does not exist"
                currentScene = scene
                event("SwitchScenes", scene)
            }
            "GetStreamingStatus" -> {
                reply.addProperty("streaming", streaming)
                reply.addProperty("recording", recording)
            }
            "StartStreaming", "StopStreaming" -> {
                if (streaming == (type == "StartStreaming")) return "streaming already in that state"
                streaming = !streaming
                // The state flips at once and only the final event is sent, whereas OBS first
                // sends StreamStarting or RecordingStarting, and StreamStopping or
                // RecordingStopping.
                event(if (streaming) "StreamStarted" else "StreamStopped")
            }
            "StartRecording", "StopRecording" -> {
                if (recording == (type == "StartRecording")) return "recording already in that state"
                recording = !recording
                event(if (recording) "RecordingStarted" else "RecordingStopped")
            }
            "TakeSourceScreenshot" -> {
                val source = request["sourceName"]?.asString
                if (source == null || source !in scenes) return "specified source doesn't exist"
                // Only scene names count as sources here, and the picture is one flat colour taken
                // from the name, with the request's size fields ignored, whereas OBS renders the
                // real source at the requested size.
                reply.addProperty("img", "data:image/jpg;base64," + jpeg(source))
            }
            else -> return "invalid request type"
        }
        return null
    }

    private fun event(updateType: String, sceneName: String? = null) {
        val event = JsonObject()
        event.addProperty("update-type", updateType)
        sceneName?.let { event.addProperty("scene-name", it) }
        broadcast(event.toString())
    }

    private fun token(): String = Base64.getEncoder().encodeToString(ByteArray(24).also { random.nextBytes(it) })

    private fun sha256(text: String): String =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

    /** A 64x36 JPEG in one colour drawn from the source's name. */
    private fun jpeg(source: String): String {
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, WIDTH, HEIGHT, IntArray(WIDTH * HEIGHT) { source.hashCode() and 0xFFFFFF }, 0, WIDTH)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "jpg", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    companion object {
        const val WIDTH = 64
        const val HEIGHT = 36
    }
}

/** Arguments: port, password ("-" for none), then the scene names, the first one current. */
fun main(args: Array<String>) {
    val standIn = ObsStandIn(args[0].toInt(), args[1].takeIf { it != "-" }, args.drop(2))
    standIn.start()
    println("OBS stand-in listening on ws://127.0.0.1:${args[0]}, scenes ${args.drop(2)}")
}
