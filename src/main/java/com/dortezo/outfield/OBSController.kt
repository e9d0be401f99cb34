/*
 * Wraps one OBS websocket controller from obs-remote-java: events it reports are fanned out to
 * registered OBSListener objects, and requests are run through it with results handed back to
 * caller lambdas. Construction registers every event callback first, and those callbacks keep
 * isConnected current. Each request goes through dispatchObs, which launches on Dispatchers.IO
 * under job and calls onError unless connected and not failed. Listener notifications and
 * successful results are posted through handler, so they run on the thread that built this object.
 * Requests made before the connect callback fires report onError.
 */
package com.dortezo.outfield

import android.os.Handler
import com.dortezo.outfield.util.buildWeakSet
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import net.twasi.obsremotejava.OBSRemoteController
import net.twasi.obsremotejava.callbacks.Callback
import net.twasi.obsremotejava.callbacks.ErrorCallback
import net.twasi.obsremotejava.callbacks.StringCallback
import net.twasi.obsremotejava.events.responses.SwitchScenesResponse
import net.twasi.obsremotejava.requests.GetCurrentScene.GetCurrentSceneResponse
import net.twasi.obsremotejava.requests.GetSceneList.GetSceneListResponse
import net.twasi.obsremotejava.requests.GetStreamingStatus.GetStreamingStatusResponse
import net.twasi.obsremotejava.requests.ResponseBase
import net.twasi.obsremotejava.requests.TakeSourceScreenshot.TakeSourceScreenshotResponse

/**
 * Acts as its own coroutine scope, so every launch in dispatchObs becomes a child of job.
 */
class OBSController(val config: OBSConfig) : CoroutineScope {
    /**
     * Built on the first getConnection call and reused afterwards, so the callbacks registered in
     * init stay on the instance that connect() uses.
     */
    private var obsRemote: OBSRemoteController? = null

    /**
     * Parent of every coroutine started by dispatchObs, so cancelling its children cancels those
     * still pending.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    val listeners: MutableSet<OBSListener> = buildWeakSet()
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so this object must be
     * created on a thread that has one.
     */
    private val handler = Handler()

    /**
     * Written only by the connection callbacks in init and read by dispatchObs before each
     * request; stays false until the connect callback fires.
     */
    var isConnected: Boolean = false
        private set

    init {
        // Creating the controller here registers every callback before connect() can open the
        // socket.
        val connection: OBSRemoteController = getConnection()
        // Responses of any other type are dropped without notifying.
        connection.registerSwitchScenesCallback(Callback { r: ResponseBase? ->
            (r as? SwitchScenesResponse)?.let { s ->
                notifyListeners { it.onSwitchScenes(s.sceneName) }
            }
        })
        connection.registerRecordingStartedCallback(Callback {
            notifyListeners { it.onRecordingStatusChange(true) }
        })
        connection.registerRecordingStoppedCallback(Callback {
            notifyListeners { it.onRecordingStatusChange(false) }
        })
        connection.registerStreamStartedCallback(Callback {
            notifyListeners { it.onStreamingStatusChange(true) }
        })
        connection.registerStreamStoppedCallback(Callback {
            notifyListeners { it.onStreamingStatusChange(false) }
        })
        connection.registerConnectCallback(Callback {
            isConnected = true
            notifyListeners { it.onConnect() }
        })
        connection.registerDisconnectCallback(Callback {
            isConnected = false
            notifyListeners { it.onDisconnect() }
        })
        // Failure and error both clear isConnected, so later requests go straight to onError.
        connection.registerConnectionFailedCallback(StringCallback { s ->
            isConnected = false
            notifyListeners { it.onConnectionFailed(s) }
        })
        connection.registerOnError(ErrorCallback { s, err ->
            isConnected = false
            notifyListeners { it.onConnectError(s, err) }
        })
    }

    fun connect() {
        getConnection().connect()
    }

    /**
     * Cancelling first drops queued requests so only the disconnect remains; because it still
     * passes through dispatchObs, it calls onError instead when already disconnected.
     */
    fun disconnect(onError: () -> Unit = {}) {
        job.cancelChildren()
        dispatchObs(onError) { it.disconnect() }
    }

    fun addListener(listener: OBSListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: OBSListener) {
        listeners.remove(listener)
    }

    fun switchScene(sceneName: String, onError: () -> Unit = {}) {
        // The response is ignored, so onError fires only when the request cannot be sent, not when
        // OBS rejects the scene name.
        dispatchObs(onError) { it.setCurrentScene(sceneName, Callback { _ -> }) }
    }

    fun getCurrentScene(callback: (String) -> Unit, onError: () -> Unit = {}) {
        dispatchObs(onError) {
            it.getCurrentScene(Callback { r: ResponseBase? ->
                val sceneName = (r as? GetCurrentSceneResponse)?.name
                // The failure branch calls onError directly on the controller's callback thread,
                // while success is posted through handler.
                if (sceneName != null) dispatchMain { callback(sceneName) } else onError()
            })
        }
    }

    fun getScenes(callback: (List<String>) -> Unit, onError: () -> Unit = {}) {
        dispatchObs(onError) {
            it.getScenes(Callback { r: ResponseBase? ->
                val sceneList = (r as? GetSceneListResponse)?.scenes
                val nameList = mutableListOf<String>()
                if (sceneList != null) {
                    for (scene in sceneList) {
                        nameList.add(scene.name)
                    }
                    dispatchMain { callback(nameList) }
                } else {
                    onError()
                }
            })
        }
    }

    fun getLiveStatus(callback: (Boolean, Boolean) -> Unit, onError: () -> Unit = {}) {
        dispatchObs(onError) {
            it.getStreamingStatus(Callback { r: ResponseBase? ->
                (r as? GetStreamingStatusResponse)?.let { status ->
                    dispatchMain { callback(status.isStreaming, status.isRecording) }
                }
            })
        }
    }

    fun startStreaming(onError: () -> Unit = {}) {
        dispatchObs(onError) { it.startStreaming(Callback { _ -> }) }
    }

    fun stopStreaming(onError: () -> Unit = {}) {
        dispatchObs(onError) { it.stopStreaming(Callback { _ -> }) }
    }

    fun startRecording(onError: () -> Unit = {}) {
        dispatchObs(onError) { it.startRecording(Callback { _ -> }) }
    }

    fun stopRecording(onError: () -> Unit = {}) {
        dispatchObs(onError) { it.stopRecording(Callback { _ -> }) }
    }

    fun takeSourceScreenshot(
            sourceName: String,
            imgFormat: String,
            callback: (String) -> Unit,
            onError: () -> Unit = {}
    ) {
        // onError runs only when a screenshot response carries a null img.
        dispatchObs(onError) { obs ->
            obs.takeSourceScreenshot(sourceName, imgFormat, Callback { r: ResponseBase? ->
                (r as? TakeSourceScreenshotResponse)?.let { response ->
                    response.img?.let { img ->
                        dispatchMain { callback(img) }
                    } ?: onError()
                }
            })
        }
    }

    private fun getConnection(): OBSRemoteController {
        // Returns the cached instance when present; otherwise builds one from config and stores it
        // in obsRemote.
        return obsRemote ?: OBSRemoteController(config.address, false, config.password, false)
                .also { obsRemote = it }
    }

    // Runs the action on the IO scope only while connected and not failed; otherwise reports an error.
    private fun dispatchObs(onError: () -> Unit, action: (OBSRemoteController) -> Unit) {
        launch {
            // Read when the coroutine runs, not when it was queued, so a disconnect in between
            // turns the request into onError.
            if (isConnected) {
                val controller = getConnection()
                if (!controller.isFailed) {
                    action(controller)
                } else onError()
            } else {
                onError()
            }
        }
    }

    private fun notifyListeners(action: (OBSListener) -> Unit) {
        // Every notification is posted, so listeners are iterated on the handler thread in post
        // order.
        dispatchMain { listeners.forEach(action) }
    }

    internal fun dispatchMain(task: () -> Unit) {
        handler.post(task)
    }

    /**
     * Each method has an empty default body, so implementers override only the events they need.
     */
    interface OBSListener {
        fun onSwitchScenes(sceneName: String?) {}

        fun onRecordingStatusChange(on: Boolean) {}

        fun onStreamingStatusChange(on: Boolean) {}

        fun onConnect() {}

        fun onDisconnect() {}

        fun onConnectionFailed(message: String) {}

        fun onConnectError(message: String, e: Throwable) {}
    }

    /**
     * password is nullable and passed to the controller unchanged.
     */
    class OBSConfig(val address: String, val password: String?)
}
