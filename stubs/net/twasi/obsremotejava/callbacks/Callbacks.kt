// Stand-in for the callbacks of the obs-websocket-java client (see OBSRemoteController).
package net.twasi.obsremotejava.callbacks

import net.twasi.obsremotejava.requests.ResponseBase

fun interface Callback {
    fun run(response: ResponseBase?)
}

fun interface StringCallback {
    fun run(message: String)
}

fun interface ErrorCallback {
    fun run(message: String, throwable: Throwable)
}
