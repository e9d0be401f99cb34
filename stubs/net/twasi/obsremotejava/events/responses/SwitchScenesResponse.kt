// Stand-in for the SwitchScenes event of the obs-websocket-java client (see OBSRemoteController).
package net.twasi.obsremotejava.events.responses

import com.google.gson.annotations.SerializedName
import net.twasi.obsremotejava.requests.ResponseBase

class SwitchScenesResponse(@SerializedName("scene-name") val sceneName: String?) : ResponseBase()
