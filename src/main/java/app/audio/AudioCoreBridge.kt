package app.audio

import android.app.Activity
import ralvaria.com.kolbaudiolib.core.AudioCore
import ralvaria.com.kolbaudiolib.core.SPAudioCore
import midi.MidiConnector
import midi.MidiDeviceManager
import midi.NoteListener
import java.lang.ref.WeakReference

class AudioCoreBridge(
    private val activityRef: WeakReference<Activity>,
    appName: String,
    appVersion: Int
) {
    private var listener: NoteListener? = null
    private var channel: MidiConnector? = null
    /**
     * The activity must still be reachable when this bridge is built; a cleared reference throws
     * here.
     */
    private val audioCore: AudioCore = SPAudioCore(activityRef.get()!!).apply {
        initialize(appName, appVersion)
    }

    init {
        try {
            // If the MIDI manager cannot be created, the error is only logged and channel stays
            // null, so the MIDI calls below do nothing.
            channel = MidiDeviceManager(WeakReference(activityRef.get()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun createPlayer() = audioCore.createAudioHandler(
        activityRef.get()!!
    )

    fun startCore() =
        audioCore.start()

    fun stopCore() =
        audioCore.stop()

    fun setListener(l: NoteListener) {
        this.listener = l
    }

    /**
     * Connects the stored listener to the MIDI channel; does nothing if no listener was set or the
     * channel is null.
     */
    fun unregisterListener() {
        listener?.let {
            channel?.connect(it)
        }
    }

    fun connectMidi() {
        channel?.disconnectAll()
    }
}
