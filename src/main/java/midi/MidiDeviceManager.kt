/*
 * Listens to Android MIDI devices and forwards their note messages to a NoteListener. connect must
 * run first: it checks MIDI support, sets midiManager and the delegate, registers for device
 * callbacks and refreshes. Each refresh, also triggered when devices are added or removed,
 * closes the ports and devices and opens every device again, and onDeviceOpened attaches a
 * receiver that splits incoming bytes into three-byte messages. These are posted to the main
 * executor, where dispatchMessage turns note-on and note-off status bytes into listener calls.
 */
package midi

import android.content.Context
import android.content.pm.PackageManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

class MidiDeviceManager constructor(private val contextRef: WeakReference<Context?>) :
    MidiManager.DeviceCallback(), MidiConnector, MidiManager.OnDeviceOpenedListener {
    private var delegate: NoteListener? = null
    private lateinit var midiManager: MidiManager
    private var deviceInfos: MutableList<MidiDeviceInfo> = mutableListOf()
    private val openDevices: MutableList<MidiDevice> = mutableListOf()
    private val outputPorts: MutableList<MidiOutputPort> = mutableListOf()

    /**
     * Bytes are signed, so 0x91 reads as -111 and 0x81 as -127; velocity is scaled to 0..1, so 64
     * gives about 0.504.
     */
    private fun dispatchMessage(message: ByteArray) = when (message[0].toInt()) {
        -111 -> {
            //0x91
            delegate?.onNoteOn(
                message[1].toInt(), (message[2] / 127.0)
            )
        }
        -127 -> {
            //0x81
            delegate?.onNoteOff(
                message[1].toInt()
            )
        }
        else -> {
        }
    }

    override fun disconnectAll() {
        for (p in outputPorts) {
            p.close()
        }
        outputPorts.clear()
        deviceInfos.clear()
        for (d in openDevices) {
            d.close()
        }
        openDevices.clear()
    }

    override fun connect(delegate: NoteListener) {
        // Needs the context still alive; midiManager is only set past this check, so
        // refreshDevices and openAllDevices need a successful connect first.
        val isMIDISupported = contextRef.get()!!.packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI)
        if (!isMIDISupported) return
        midiManager = contextRef.get()!!.getSystemService(Context.MIDI_SERVICE) as MidiManager

        midiManager.registerDeviceCallback(this, Handler(Looper.getMainLooper()))
        this.delegate = delegate
        refreshDevices()
    }

    fun openAllDevices() {
        // Opens every listed device, not only those kept in deviceInfos; each result arrives in
        // onDeviceOpened on the main thread.
        midiManager.devices.forEach { device ->
            midiManager.openDevice(device, this, Handler(Looper.getMainLooper()))
        }
    }

    fun refreshDevices() {
        disconnectAll()
        deviceInfos = mutableListOf()
        midiManager.devices.forEach { device ->
            val name = device.properties.getString(MidiDeviceInfo.PROPERTY_NAME)
            // Devices without a name are skipped; named ones need at least one output port to be
            // kept.
            name?.let {
                Log.d("demo_audio_lib", "MIDI device found $name")
                if (device.outputPortCount > 0) {
                    deviceInfos.add(device)
                }
            }

        }
        openAllDevices()
    }

    override fun onDeviceAdded(info: MidiDeviceInfo?) {
        super.onDeviceAdded(info)
        Log.d(
            "demo_audio_lib",
            "MIDI device added ${info?.properties?.getString(MidiDeviceInfo.PROPERTY_NAME)}"
        )
        refreshDevices()
    }

    override fun onDeviceOpened(device: MidiDevice?) {
        try {
            // Each device delivers on its own first output port, kept until disconnectAll closes it.
            device?.openOutputPort(0)?.also { outputPorts.add(it) }?.connect(object : MidiReceiver() {
                override fun onSend(
                    data: ByteArray,
                    offset: Int,
                    count: Int,
                    timestamp: Long
                ) {
                    try {
                        // Reads the count bytes from offset, three per step; a trailing partial
                        // message is left out.
                        var idx = offset
                        while (idx + 3 <= offset + count) {
                            val targetData =
                                byteArrayOf(data[idx], data[idx + 1], data[idx + 2])
                            if (targetData[0].toInt() == 0 && targetData[1].toInt() == 0 && targetData[2].toInt() == 0) {
                                break
                            }
                            postMessage(targetData)
                            idx += 3
                        }
                    } catch (e: Exception) {
                    }
                }
            })
            // Recorded only after the port connected without throwing.
            device?.let { openDevices.add(it) }
        } catch (_: Exception) {
        }

    }

    override fun onDeviceRemoved(info: MidiDeviceInfo?) {
        super.onDeviceRemoved(info)
        Log.d("demo_audio_lib","MIDI device removed ${info?.properties?.getString(MidiDeviceInfo.PROPERTY_NAME)}")
        refreshDevices()
    }

    override fun onDeviceStatusChanged(status: MidiDeviceStatus?) {
        super.onDeviceStatusChanged(status)
        Log.d("demo_audio_lib","MIDI status changed $status")
    }

    fun postMessage(message: ByteArray) {
        // Needs the context alive; dispatchMessage, and so the delegate, runs on the main thread.
        val executor = ContextCompat.getMainExecutor(contextRef.get()!!)
        executor.execute { dispatchMessage(message) }
    }

}
