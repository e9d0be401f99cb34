/*
 * Tests OBSController directly against a local ObsStandIn server and records each listener
 * callback as a string in events. connect() returns once the first callback has arrived, and
 * assertError waits until the onError lambda of a call has run. The cases cover the password
 * check, refused and malformed addresses, calls made before connect or after disconnect, the order
 * of the live status pair, and a screenshot of an unknown source.
 */
package com.dortezo.outfield

import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OBSControllerTest {

    private val standIn = startStandIn()
    private val events = mutableListOf<String>()
    private val listener = object : OBSController.OBSListener {
        override fun onRecordingStatusChange(on: Boolean) { events += "recording $on" }
        override fun onConnect() { events += "connect" }
        override fun onDisconnect() { events += "disconnect" }
        override fun onConnectionFailed(message: String) { events += "failed" }
    }

    @After
    fun stopStandIn() = standIn.stop(1000)

    private fun connect(address: String = standIn.url, password: String = PASSWORD): OBSController {
        val obs = OBSController(OBSController.OBSConfig(address, password))
        obs.addListener(listener)
        obs.connect()
        // connect() returns only after the first event, either "connect" or "failed", so
        // assertions made right after it see that outcome.
        waitFor { events.isNotEmpty() }
        return obs
    }

    /** Waits for the call to end in its onError. */
    private fun assertError(call: (onError: () -> Unit) -> Unit) {
        // The counter is an AtomicInteger because onError may run on a thread other than the one
        // that polls it.
        val errors = AtomicInteger()
        call { errors.incrementAndGet() }
        waitFor { errors.get() == 1 }
    }

    @Test
    fun connectsWithThePasswordOnly() {
        assertTrue(connect().isConnected)
        assertEquals(listOf("connect"), events)
        events.clear()
        val refused = connect(password = "wrong")
        assertEquals(listOf("failed"), events)
        // A controller that was refused must still end later calls in onError.
        assertError { refused.getScenes({}, it) }
    }

    @Test
    fun reportsRefusedAndMalformedAddresses() {
        // Binding port 0 picks a free port, and use closes it at once, which leaves a port with
        // nothing listening on it.
        val closedPort = ServerSocket(0).use { it.localPort }
        for (address in listOf("ws://127.0.0.1:$closedPort", "not an address", "localhost:$closedPort")) {
            events.clear()
            assertError { connect(address).startRecording(it) }
            // The address is the assertion message, so a failure names the input that caused it.
            assertEquals(address, listOf("failed"), events)
        }
    }

    @Test
    fun callBeforeConnectEndsInOnError() {
        assertError { OBSController(OBSController.OBSConfig(standIn.url, PASSWORD)).getScenes({}, it) }
    }

    @Test
    fun liveStatusHandsBackStreamingThenRecording() {
        val obs = connect()
        var status: Pair<Boolean, Boolean>? = null
        obs.startRecording()
        waitFor { "recording true" in events }
        obs.getLiveStatus({ streaming, recording -> status = streaming to recording })
        // The first argument is streaming and the second is recording, so once recording has
        // started the pair must be false to true.
        waitFor { status == false to true }
    }

    @Test
    fun screenshotOfAnUnknownSourceEndsInOnError() {
        assertError { connect().takeSourceScreenshot("No such scene", "jpg", {}, it) }
    }

    @Test
    fun disconnects() {
        val obs = connect()
        obs.disconnect()
        waitFor { "disconnect" in events }
        // This also waits until the server itself has dropped the connection.
        waitFor { standIn.connections.isEmpty() }
        assertError { obs.getScenes({}, it) }
    }
}
