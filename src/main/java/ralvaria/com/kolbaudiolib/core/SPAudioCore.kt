package ralvaria.com.kolbaudiolib.core

import android.app.Activity
import ralvaria.com.kolbaudiolib.player.SPPlayer

/**
 * The native audio engine; its players are SPPlayers, whose natives live in the same library.
 */
class SPAudioCore(activity: Activity) : AudioCore {
    external override fun initialize(appName: String, appVersion: Int)
    external override fun start()
    external override fun stop()

    override fun createAudioHandler(activity: Activity) = SPPlayer(activity)

    companion object {
        init {
            System.loadLibrary("kolbaudiolib")
        }
    }
}
