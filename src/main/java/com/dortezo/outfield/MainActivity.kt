/*
 * Screen that connects to an OBS host from an address and a password and hands one shared
 * OBSController to the preview image, the play buttons and the scene list. Each tap on connect
 * disconnects the old controller, builds a new one from the two text fields, passes it to all
 * three views and only then calls connect(). Pause and resume are forwarded to the three views,
 * and connection failures and errors show as a long toast.
 */
package com.dortezo.outfield

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.dortezo.outfield.views.PlayButtons
import com.dortezo.outfield.views.PreviewImage
import com.dortezo.outfield.views.SceneSelect

class MainActivity : Activity(), OBSController.OBSListener {

    private var obsController: OBSController? = null
    private var previewImage: PreviewImage? = null
    private var playButtons: PlayButtons? = null
    private var sceneSelect: SceneSelect? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        previewImage = findViewById(R.id.preview)
        playButtons = findViewById(R.id.play_buttons)
        sceneSelect = findViewById(R.id.scene_select)
        findViewById<View>(R.id.connect)?.setOnClickListener { connect() }
    }

    private fun connect() {
        obsController?.disconnect()
        // A missing field gives the text "null" here, because toString() is called on the nullable
        // result of ?.text.
        val address = findViewById<EditText>(R.id.address)?.text.toString()
        val password = findViewById<EditText>(R.id.password)?.text.toString()
        val controller = OBSController(OBSController.OBSConfig(address, password))
        obsController = controller
        previewImage?.setOBSController(controller)
        playButtons?.setOBSController(controller)
        // onResume() is called again right after the play buttons and the scene list get the new
        // controller; the preview gets no such call.
        playButtons?.onResume()
        sceneSelect?.setOBSController(controller)
        sceneSelect?.onResume()
        // The activity becomes a listener before connect() is called, so reports from this
        // connection attempt find it already registered.
        controller.addListener(this)
        controller.connect()
    }

    override fun onResume() {
        super.onResume()
        previewImage?.onResume()
        playButtons?.onResume()
        sceneSelect?.onResume()
    }

    override fun onPause() {
        previewImage?.onPause()
        playButtons?.onPause()
        sceneSelect?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        obsController?.disconnect()
        super.onDestroy()
    }

    override fun onConnectionFailed(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onConnectError(message: String, e: Throwable) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
