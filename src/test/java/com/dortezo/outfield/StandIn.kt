package com.dortezo.outfield

import android.os.Looper
import java.time.Duration
import obs.ObsStandIn
import org.robolectric.Shadows.shadowOf

const val PASSWORD = "secret"

/** The OBS stand-in on a free port of 127.0.0.1, with three scenes, "Intro" current. */
fun startStandIn(): ObsStandIn {
    val standIn = ObsStandIn(0, PASSWORD, listOf("Intro", "Game", "Outro"))
    standIn.start()
    // Port 0 asks for a free port, and port stays 0 until the server has bound one.
    waitFor { standIn.port > 0 }
    return standIn
}

val ObsStandIn.url get() = "ws://127.0.0.1:$port"

/** Runs the main looper until the condition holds, for at most ten seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(10)
    }
}
