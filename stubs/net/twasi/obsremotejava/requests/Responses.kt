// Stand-in for the replies of the obs-websocket-java client (see OBSRemoteController): the fields
// that the app reads, filled by Gson from obs-websocket 4.x JSON.
package net.twasi.obsremotejava.requests

import com.google.gson.annotations.SerializedName

open class ResponseBase {
    val status: String? = null
    val error: String? = null
}

class GetCurrentScene {
    class GetCurrentSceneResponse(val name: String?) : ResponseBase()
}

class GetSceneList {
    class Scene(val name: String)

    /**
     * The reply keeps only the scenes, whereas the library's reply also carries the current scene.
     */
    class GetSceneListResponse(val scenes: List<Scene>?) : ResponseBase()
}

class GetStreamingStatus {
    class GetStreamingStatusResponse(
            @SerializedName("streaming") val isStreaming: Boolean,
            @SerializedName("recording") val isRecording: Boolean
    ) : ResponseBase()
}

class TakeSourceScreenshot {
    class TakeSourceScreenshotResponse(val img: String?) : ResponseBase()
}
