/*
 * Checks MIDI delivery from keyboards plugged into a MidiService installed on the application
 * through to the Dart side, where note events arrive on the "com.ralvaria/midi" channel. Each test
 * connects, plugs devices, sends raw bytes and waits with settle before comparing everything
 * DartSide received.
 */
package midi

import example.DartSide
import example.ExampleApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.MidiService

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class MidiTest {
    private val midi = MidiService()
    private val noteOn = "com.ralvaria/midi: onReceiveNoteOnMidiEvent"
    private val noteOff = "com.ralvaria/midi: onReceiveNoteOffMidiEvent"

    /**
     * Runs after every test so an installed service does not carry over into the next test.
     */
    @After
    fun uninstall() = midi.uninstall()

    /** A connected Dart side with the stand-in service installed. */
    private fun connected() = DartSide().apply {
        midi.install(app)
        assertEquals("success null", call("MIDI_connect"))
    }

    @Test
    fun withoutTheMidiFeatureConnectDoesNothing() {
        // No service is installed here, yet the connect call still succeeds.
        assertEquals("success null", DartSide().call("MIDI_connect"))
    }

    @Test
    fun notesReachTheDartSideOnce() {
        val dart = connected()
        val keyboard = midi.plug("Keyboard")
        // Lets the plug reach the plugin before any bytes are sent.
        dart.settle()
        keyboard.send(0x91, 60, 100, timestamp = 0x3C81) // timestamp bytes 81 3C are no message
        keyboard.send(0xB0, 7, 127)
        keyboard.send(0x81, 60, 0)
        dart.settle { false }
        // Of the three sends, only the first and third produce events; velocity arrives as 100 /
        // 127.0, and the note-off carries no velocity.
        assertEquals(listOf("$noteOn {note=60, velocity=${100 / 127.0}}", "$noteOff {note=60}"), dart.received)
    }

    @Test
    fun everyPluggedKeyboardDelivers() {
        val dart = connected()
        val first = midi.plug("First")
        dart.settle()
        val second = midi.plug("Second")
        dart.settle()
        assertEquals(2, midi.openDevices.size)
        first.send(0x81, 61, 0)
        second.send(0x81, 62, 0)
        // Unplugging the first keyboard leaves the second delivering, so note 63 still arrives.
        midi.unplug(first)
        dart.settle()
        second.send(0x81, 63, 0)
        dart.settle { false }
        assertEquals((61..63).map { "$noteOff {note=$it}" }, dart.received)
    }

    @Test
    fun disconnectStopsDelivery() {
        val dart = connected()
        val keyboard = midi.plug("Keyboard")
        dart.settle()
        assertEquals("success null", dart.call("MIDI_disconnect"))
        // After MIDI_disconnect, a note-on from a still plugged keyboard yields nothing.
        keyboard.send(0x91, 60, 100)
        dart.settle { false }
        assertEquals(listOf<String>(), dart.received)
    }
}
