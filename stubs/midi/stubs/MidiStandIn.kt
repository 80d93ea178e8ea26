/*
 * Stand-in for Android's MIDI system service and for USB MIDI keyboards, which Robolectric lacks:
 * a service registered in Robolectric's service table, so that the framework's own MidiManager
 * and MidiDeviceManager's real code run on it, and virtual keyboards, each with one output port
 * and a name, that can be plugged in, unplugged and played. A port is a FIFO: MidiOutputPort's
 * thread reads it, a keyboard writes its packets into it (type 1 = data, the MIDI bytes, then an
 * 8-byte little-endian timestamp).
 */
package stubs

import android.content.Context
import android.content.pm.PackageManager
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

class MidiService : IMidiManager.Default() {
    private val binder = Binder().apply { attachInterface(this@MidiService, IMidiManager::class.java.name) }
    private val keyboards = mutableListOf<Keyboard>()
    private val listeners = mutableListOf<IMidiDeviceListener>()
    private var nextId = 1
    /** The tokens of the devices that clients opened and have not closed. */
    val openDevices = mutableSetOf<IBinder>()

    /** Gives the context's device the MIDI feature and this service. */
    fun install(context: Context) {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_MIDI, true)
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, this)
    }

    /** Unplugs every keyboard and takes the service out of Robolectric's table, which outlives a test. */
    fun uninstall() {
        keyboards.toList().forEach(::unplug)
        ReflectionHelpers.getStaticField<MutableMap<String, *>>(ShadowServiceManager::class.java, "binderServices")
            .remove(Context.MIDI_SERVICE)
    }

    fun plug(name: String) = Keyboard(name, nextId++)
        .also { keyboards += it; listeners.forEach { l -> l.onDeviceAdded(it.info) } }

    fun unplug(keyboard: Keyboard) {
        keyboards -= keyboard
        keyboard.closeDevice()
        listeners.forEach { it.onDeviceRemoved(keyboard.info) }
    }

    override fun asBinder() = binder
    override fun getDevices() = keyboards.map { it.info }.toTypedArray()
    override fun getDevicesForTransport(transport: Int) = devices
    override fun registerListener(token: IBinder, listener: IMidiDeviceListener) { listeners += listener }
    override fun unregisterListener(token: IBinder, listener: IMidiDeviceListener) { listeners -= listener }
    override fun getDeviceStatus(info: MidiDeviceInfo) = MidiDeviceStatus(info)
    override fun closeDevice(clientToken: IBinder, deviceToken: IBinder) { openDevices -= deviceToken }
    override fun openDevice(token: IBinder, info: MidiDeviceInfo, callback: IMidiDeviceOpenCallback) =
        callback.onDeviceOpened(keyboards.first { it.info.id == info.id }, Binder().also { openDevices += it })
}

class Keyboard(name: String, id: Int) : IMidiDeviceServer.Default() {
    val info = MidiDeviceInfo(
        MidiDeviceInfo.TYPE_USB, id, 0, 1, arrayOf(), arrayOf("out"),
        Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, name) }, false, MidiDeviceInfo.PROTOCOL_UNKNOWN
    )
    private val binder = Binder().apply { attachInterface(this@Keyboard, IMidiDeviceServer::class.java.name) }
    /** The open ports by the client's token: the reading end handed out, and the end this keyboard writes. */
    private val ports = LinkedHashMap<IBinder, Pair<FileInputStream, FileOutputStream>>()

    override fun asBinder() = binder
    override fun getDeviceInfo() = info

    override fun openOutputPort(token: IBinder, portNumber: Int): java.io.FileDescriptor? {
        if (portNumber != 0) return null
        val fifo = File.createTempFile("midi", ".fifo").apply { delete(); deleteOnExit() }
        ProcessBuilder("mkfifo", fifo.path).start().waitFor()
        var reader: FileInputStream? = null
        val opening = thread { reader = FileInputStream(fifo) } // each end's open waits for the other
        val writer = FileOutputStream(fifo)
        opening.join()
        ports[token] = reader!! to writer
        return reader!!.fd
    }

    /** Closing the written end ends the reading thread of a port whose client closed it. */
    override fun closePort(token: IBinder) { ports.remove(token)?.second?.close() }

    override fun closeDevice() = ports.keys.toList().forEach(::closePort)

    /** Plays the bytes on every open port, waiting until each port's reader has taken them. */
    fun send(vararg bytes: Int, timestamp: Long = System.nanoTime()) {
        val packet = ByteBuffer.allocate(bytes.size + 9).order(ByteOrder.LITTLE_ENDIAN).put(1)
        bytes.forEach { packet.put(it.toByte()) }
        packet.putLong(timestamp)
        for ((reader, writer) in ports.values) {
            writer.write(packet.array())
            while (runCatching { reader.available() }.getOrDefault(0) > 0) Thread.sleep(1)
        }
    }
}
