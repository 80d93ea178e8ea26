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
    private var midiConnector: MidiConnector? = null
    /**
     * The activity must still be reachable when this bridge is built; a cleared reference throws
     * here.
     */
    private val audioCore: AudioCore = SPAudioCore(activityRef.get()!!).apply {
        initialize(appName, appVersion)
    }

    init {
        try {
            // If the MIDI manager cannot be created, the error is only logged and midiConnector
            // stays null, so the MIDI calls below do nothing.
            midiConnector = MidiDeviceManager(WeakReference(activityRef.get()))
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
     * Connects the stored listener to MIDI input; does nothing if no listener was set or
     * midiConnector is null.
     */
    fun connectMidi() {
        listener?.let {
            midiConnector?.connect(it)
        }
    }

    fun disconnectMidi() {
        midiConnector?.disconnectAll()
    }
}
