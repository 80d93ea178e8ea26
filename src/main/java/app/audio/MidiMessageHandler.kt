/*
 * Serves Flutter method calls for MIDI connection, audio loading, file descriptors and media
 * scanning, and sends MIDI note events back to Dart. handleCall dispatches on the method name and
 * answers through the given result. It returns false for unknown names and leaves their result
 * unanswered. On MIDI_connect the handler registers itself as the bridge's NoteListener, and after
 * that note callbacks go out on its own channel. Opened file descriptors stay held per path
 * between calls.
 */
package app.audio

import android.content.Context
import android.media.MediaScannerConnection
import android.os.ParcelFileDescriptor
import audio.AudioFileProbe
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import midi.NoteListener
import java.io.File

class MidiMessageHandler(
    private val context: Context,
    private val audioCoreWrapper: AudioCoreWrapper,
    binaryMessenger: BinaryMessenger
) : NoteListener {
    private val channel = MethodChannel(binaryMessenger, "com.ralvaria/midi")
    /**
     * Keeps each path's ParcelFileDescriptor referenced after its raw fd number has been sent to
     * Dart, and holds at most one per path.
     */
    private val parcelDescriptors = mutableMapOf<String, ParcelFileDescriptor>()

    fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        return when (call.method) {
            "MIDI_connect" -> {
                // The listener must be set before connectMidi, which does nothing without one.
                audioCoreWrapper.getBridge().setListener(this)
                audioCoreWrapper.getBridge().connectMidi()
                result.success(null)
                true
            }
            "getParcelDescriptionData" -> {
                val path = call.argument<String>("path")!!
                val fileParcelPair = AudioFileProbe.openFileDescriptor(File(path))
                val fileParcel = fileParcelPair.first

                // Closes the descriptor from an earlier request for the same path before storing
                // the new one, so repeated requests do not pile up open descriptors.
                parcelDescriptors[path]?.close()
                parcelDescriptors[path] = fileParcelPair.second

                result.success(
                    mapOf(
                        "fd" to fileParcel.first,
                        "fileLength" to fileParcel.second,
                        "fileOffset" to fileParcel.third
                    )
                )
                true
            }
            "loadSound", "loadAssetSound" -> {
                // Each call creates a new player, and Dart gets back its id to refer to it. A
                // missing path, loop or usePool argument throws at its !! before any result is
                // sent.
                val audioHandler = audioCoreWrapper.getBridge().createPlayer()
                audioHandler.apply {
                    val path = call.argument<String>("path")!!
                    val loop = call.argument<Boolean>("loop")!!
                    val usePool = call.argument<Boolean>("usePool")!!
                    if (call.method == "loadSound") {
                        loadFile(path, loop, usePool)
                    } else {
                        loadAsset(path, loop, usePool)
                    }
                    result.success(id)
                }
                true
            }
            "mediaScanner" -> {
                val path = call.argument<String>("path")
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(path),
                    null,
                    null
                )
                result.success(null)
                true
            }
            "MIDI_disconnect" -> {
                audioCoreWrapper.getBridge().disconnectMidi()
                result.success(null)
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * MIDI note events are forwarded to the Dart side on the "com.ralvaria/midi" channel.
     */
    override fun onNoteOff(note: Int) {
        channel.invokeMethod(
            "onReceiveNoteOffMidiEvent",
            mapOf("note" to note)
        )
    }

    override fun onNoteOn(note: Int, velocity: Double) {
        channel.invokeMethod(
            "onReceiveNoteOnMidiEvent",
            mapOf("note" to note, "velocity" to velocity)
        )
    }
}
