/*
 * Contract for an audio engine: set up with an app name and version, started and stopped, and a
 * factory that makes the per-activity handler as a FileStore.
 */
package ralvaria.com.kolbaudiolib.core

import android.app.Activity
import storage.FileStore

interface AudioCore {
    fun initialize(appName: String, appVersion: Int)
    fun createAudioHandler(activity: Activity): FileStore
    fun start()
    fun stop()
}
