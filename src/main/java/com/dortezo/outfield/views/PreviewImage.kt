/*
 * Shows a JPEG screenshot of the current scene and refreshes it every two seconds while the
 * controller is connected, and on each tap. A Timer fires on its own thread and posts each refresh
 * to a Handler, so image updates run on the thread that created the view. onConnect, onResume and
 * setOBSController start the timer, and onDisconnect and onPause cancel it.
 */
package com.dortezo.outfield.views

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.widget.ImageView
import com.dortezo.outfield.OBSController
import java.util.Timer
import java.util.TimerTask

class PreviewImage(context: Context, attrs: AttributeSet) : ImageView(context, attrs), OBSController.OBSListener {

    var obsController: OBSController? = null
    private var timer: Timer? = null
    private val REFRESH_TIME = 2

    init {
        this.setOnClickListener(object : OnClickListener {
            override fun onClick(v:View) {
                updateImage()
            }
        })
    }

    override fun onConnect() {
        startAutomaticRefresh()
    }

    override fun onDisconnect() {
        stopAutomaticRefresh()
    }

    fun setOBSController(controller: OBSController?) {
        obsController?.removeListener(this)
        obsController = controller
        // This registers with the new controller and, if it is already connected, starts
        // refreshing at once.
        onResume()
    }

    fun onResume() {
        obsController?.addListener(this)
        if (obsController?.isConnected ?: false) {
            startAutomaticRefresh()
        }
    }

    fun onPause() {
        stopAutomaticRefresh()
    }

    fun updateImage() {
        // The callbacks are chained: the screenshot is requested only after the current scene name
        // comes back.
        obsController?.getCurrentScene( { sceneName ->
            obsController?.takeSourceScreenshot(sceneName, "jpg",  { img ->
                setImageFromBase64(img)
            })
        })
    }

    // The screenshot arrives as a data URL; the image bytes follow the first comma
    fun setImageFromBase64(base64: String) {
        // If the string has no comma, index 1 is out of range and this throws.
        val decodedBytes = Base64.decode(base64.split(",")[1], Base64.DEFAULT)
        setImageBitmap(BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size))
    }

    private fun startAutomaticRefresh() {
        val delay = REFRESH_TIME * 1000L
        // A cancelled Timer cannot be rescheduled, so a new one is made each time, and any running
        // one is cancelled first so repeated calls never stack timers.
        timer?.cancel()
        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                timerHandler.post( { updateImage() } )
            }
        }, 0, delay)
    }

    private fun stopAutomaticRefresh() {
        timer?.cancel()
    }

    private val timerHandler = Handler()

}
