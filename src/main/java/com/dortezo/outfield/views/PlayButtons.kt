/*
 * Two toggle buttons start or stop recording and streaming through a controller supplied by the
 * host. The button text and the isRecording and isStreaming flags change only when the controller
 * reports a status change, not when a button is clicked. The click handlers read those flags to
 * pick start or stop. The host must call setOBSController after inflation so the buttons exist,
 * and must call onResume and onPause so the view receives status callbacks only while it is
 * registered.
 */
package com.dortezo.outfield.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.dortezo.outfield.OBSController
import com.dortezo.outfield.R

class PlayButtons(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), OBSController.OBSListener {

    private var recordButton: Button? = null
    private var streamButton: Button? = null
    private var isRecording = false
    private var isStreaming = false

    private var obsController: OBSController? = null

    init {
        // Attaching to this view puts the layout's children inside the LinearLayout; the buttons
        // are looked up later, in onFinishInflate.
        LayoutInflater.from(context).inflate(R.layout.play_buttons, this)
    }

    /**
     * If this runs before onFinishInflate, both buttons are still null and no click listener is
     * attached.
     */
    fun setOBSController(controller: OBSController?)  {
        obsController = controller

        recordButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view:View) {
                if (!isRecording) {
                    obsController?.startRecording()
                } else {
                    obsController?.stopRecording()
                }
            }
        })

        streamButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view:View) {
                if (!isStreaming) {
                    obsController?.startStreaming()
                } else {
                    obsController?.stopStreaming()
                }
            }
        })
    }

    fun onResume() {
        obsController?.addListener(this)
    }

    fun onPause() {
        obsController?.removeListener(this)
    }

    /**
     * A click does not change the label; it changes only after the controller reports the new
     * state, so a failed start leaves "start" showing.
     */
    override fun onRecordingStatusChange(on: Boolean) {
        isRecording = on
        if (isRecording) {
            recordButton?.setText(R.string.stop_recording)
        } else {
            recordButton?.setText(R.string.start_recording)
        }
    }

    override fun onStreamingStatusChange(on: Boolean) {
        isStreaming = on
        if (isStreaming) {
            streamButton?.setText(R.string.stop_streaming)
        } else {
            streamButton?.setText(R.string.start_streaming)
        }
    }

    override fun onFinishInflate() {
        recordButton = findViewById(R.id.record_button)
        streamButton = findViewById(R.id.stream_button)
    }

}
