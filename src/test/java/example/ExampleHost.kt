package example

import com.google.gson.Gson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Keyboard
import stubs.MidiService
import java.io.File

/**
 * The example host: the Flutter app's part, run under Robolectric. It reads the calls file that
 * the system property "calls" names: a line is a method and its arguments as JSON, or one of the
 * host's own lines: "!plug NAME" and "!unplug NAME" for a MIDI keyboard, "!play NAME 91 3C 64"
 * for hex bytes played on it, "!reattach" for a configuration change; "#" starts a comment.
 * It prints each call's reply and what the plugin sends to the Dart side.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleHost {
    @Test
    fun run() {
        dalvik.system.CloseGuard.setEnabled(false) // Robolectric's descriptors report leaks they don't have
        val dart = DartSide()
        val midi = MidiService().apply { install(dart.app) }
        val keyboards = mutableMapOf<String, Keyboard>()
        var shown = 0
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val words = line.split(" ")
            when (words[0]) {
                "!plug" -> keyboards[words[1]] = midi.plug(words[1])
                "!unplug" -> midi.unplug(keyboards.remove(words[1])!!)
                "!play" -> keyboards[words[1]]!!.send(*words.drop(2).map { it.toInt(16) }.toIntArray())
                "!reattach" -> dart.reattach()
                else -> println("< " + dart.call(words[0], Gson().fromJson(line.substringAfter(" ", "{}"), Map::class.java) as Map<String, Any?>))
            }
            if (line.startsWith("!")) dart.settle { false }
            dart.received.drop(shown).forEach { println("  $it") }
            shown = dart.received.size
        }
        midi.uninstall()
    }
}
