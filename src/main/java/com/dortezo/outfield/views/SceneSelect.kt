/*
 * Lists the controller's scenes as checkable rows, with a check on the current scene. Tapping a
 * row asks the controller to switch to that scene. The check moves only when the controller
 * reports the switch through onSwitchScenes. The scene list is fetched on connect, or when a
 * controller that is already connected is set. Callbacks arrive only between onResume and onPause,
 * because only onResume registers the listener.
 */
package com.dortezo.outfield.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortezo.outfield.OBSController
import com.dortezo.outfield.R

class SceneSelect(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs), OBSController.OBSListener {

    var obsController: OBSController? = null

    val adapter = SceneSelectAdapter()

    init {
        setAdapter(adapter)
        setLayoutManager(LinearLayoutManager(context))
        setItemAnimator(DefaultItemAnimator())
        addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    override fun onConnect() {
        getSceneList()
    }

    override fun onSwitchScenes(sceneName: String?) {
        adapter.currentScene = sceneName
    }

    fun setOBSController(controller: OBSController?) {
        obsController?.removeListener(this)
        obsController = controller
        // Setting the controller does not register the listener; onResume does.
        if (obsController?.isConnected ?: false) {
            getSceneList()
        }
    }

    fun onResume() {
        obsController?.addListener(this)
    }

    fun onPause() {
        obsController?.removeListener(this)
    }

    private fun getSceneList() {
        // The current scene is requested only after the list arrives, so each list is followed by
        // its check mark. Each setter redraws the whole list, so the list redraws twice.
        obsController?.getScenes({ scenes ->
            adapter.scenes = scenes
            obsController?.getCurrentScene({ scene ->
                adapter.currentScene = scene
            })
        })
    }

    inner class SceneSelectAdapter : RecyclerView.Adapter<SceneHolder>() {

        var scenes: List<String>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        var currentScene: String? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * The item layout's root view must be a CheckedTextView, or this cast throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                SceneHolder(
                        LayoutInflater.from(parent.context).inflate(
                                R.layout.scene_item, parent, false) as CheckedTextView)

        override fun onBindViewHolder(holder: SceneHolder, position: Int) {
            scenes?.let {
                holder.sceneName = it[position]
                // The check mark is chosen by comparing names. For example, with scenes ["A","B"]
                // and currentScene "B", only row 1 is checked.
                holder.current = it[position] == currentScene
            }
        }

        /**
         * With no scene list yet, the count is 0 and no rows are drawn.
         */
        override fun getItemCount() = scenes?.size ?: 0
    }

    inner class SceneHolder(val view: CheckedTextView): RecyclerView.ViewHolder(view) {
        var sceneName: String? = null
            set(value)  {
                field = value
                view.setText(value)
            }
        var current: Boolean = false
            set(value)  {
                // The value goes to the view's checked state.
                view.setChecked(value)
            }

        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // A holder that has not been bound yet has a null name, so tapping it does
                    // nothing.
                    sceneName?.let {
                        obsController?.switchScene(it)
                    }
                }
            })
        }
    }
}
