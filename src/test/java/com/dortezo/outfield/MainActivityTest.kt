/*
 * Robolectric tests that drive MainActivity against a local ObsStandIn server. Each test fills the
 * address and password fields, taps connect, and then polls with waitFor until the views match the
 * server's state. The tests cover the scene list and switching scenes, the preview screenshot, the
 * record and stream buttons, and a refused password. The property initialisers give each test a
 * fresh server and activity, and stop() takes both down.
 */
package com.dortezo.outfield

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import obs.ObsStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val standIn = startStandIn()
    private val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    @After
    fun stop() {
        // The activity is destroyed before the server stops, so its disconnect in onDestroy still
        // reaches a listening server; stop(1000) gives the server up to a second to close.
        activity.pause().stop().destroy()
        standIn.stop(1000)
    }

    private fun <T : View> view(id: Int): T = activity.get().findViewById(id)!!

    private fun connect(password: String = PASSWORD) {
        view<EditText>(R.id.address).setText(standIn.url)
        view<EditText>(R.id.password).setText(password)
        view<Button>(R.id.connect).performClick()
    }

    /** Each row of the scene list: its name, with a "*" when checked. */
    private fun rows(): List<String> {
        val list = view<RecyclerView>(R.id.scene_select)
        // This reads only the RecyclerView's current child views, which with three scenes are all
        // the rows.
        return (0 until list.childCount).map {
            val row = list.getChildAt(it) as CheckedTextView
            row.text.toString() + if (row.isChecked) "*" else ""
        }
    }

    @Test
    fun connectListsTheScenesWithTheCurrentOneChecked() {
        connect()
        // startStandIn() makes "Intro" current, so only that row is checked after connect.
        waitFor { rows() == listOf("Intro*", "Game", "Outro") }
    }

    @Test
    fun tappingARowSwitchesScene() {
        connect()
        waitFor { rows().size == 3 }
        // Child 1 is the second row, "Game"; tapping it must move the check and also change the
        // server's current scene.
        view<RecyclerView>(R.id.scene_select).getChildAt(1).performClick()
        waitFor { rows() == listOf("Intro", "Game*", "Outro") }
        assertEquals("Game", standIn.currentScene)
    }

    @Test
    fun previewShowsTheScreenshotAfterConnectAndOnATap() {
        val preview = view<ImageView>(R.id.preview)
        connect()
        waitFor { preview.drawable is BitmapDrawable }
        assertEquals(ObsStandIn.WIDTH, (preview.drawable as BitmapDrawable).bitmap.width)
        // The activity is paused and the drawable cleared before the tap, so the bitmap that comes
        // back is loaded by the tap and not by a resume.
        activity.pause()
        preview.setImageDrawable(null)
        preview.performClick()
        waitFor { preview.drawable is BitmapDrawable }
        activity.resume()
    }

    @Test
    fun buttonsStartAndStopRecordingAndStreaming() {
        connect()
        waitFor { rows().size == 3 }
        val record = view<Button>(R.id.record_button)
        val stream = view<Button>(R.id.stream_button)
        record.performClick()
        // Waiting on both the label and the server's flag checks that the view and the server
        // agree.
        waitFor { record.text.toString() == "Stop recording" && standIn.recording }
        stream.performClick()
        waitFor { stream.text.toString() == "Stop streaming" && standIn.streaming }
        // Both buttons are tapped again without waiting in between, and both must end up stopped.
        record.performClick()
        stream.performClick()
        waitFor { record.text.toString() == "Start recording" && stream.text.toString() == "Start streaming" }
        assertEquals(false to false, standIn.recording to standIn.streaming)
    }

    @Test
    fun wrongPasswordShowsTheFailureAndNoScenes() {
        connect("wrong")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The text joins the client's "Authentication failed: " prefix with the server's error
        // "Authentication Failed.".
        assertEquals("Authentication failed: Authentication Failed.", ShadowToast.getTextOfLatestToast())
        // A refused connection never loads scenes, so the list has no rows.
        assertEquals(emptyList<String>(), rows())
    }
}
