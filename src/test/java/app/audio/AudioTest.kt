/*
 * Drives the audio methods through DartSide's channel and checks their effect on the engine
 * through EngineProbe. Replies are parsed from "success N" text into ids. A player is also used
 * directly to show that it keeps one sound at a time. The bridge is reached through the
 * application, which the activity fills in.
 */
package app.audio

import example.DartSide
import example.ExampleApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaScannerConnection
import ralvaria.com.kolbaudiolib.player.SPPlayer
import stubs.EngineProbe

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class AudioTest {
    /**
     * Arguments shared by the load tests; the path is relative to the directory the tests run in,
     * and tests override single keys with plus.
     */
    private val sound = mapOf("path" to "src/main/assets/click.mp3", "loop" to false, "usePool" to true)

    /**
     * Turns a reply such as "success 3" into 3; an error reply keeps its text, so toInt throws
     * NumberFormatException.
     */
    private fun id(reply: String) = reply.removePrefix("success ").toInt()

    @Test
    fun loadSoundAnswersANewIdForEachFile() {
        val dart = DartSide()
        val first = id(dart.call("loadSound", sound))
        val second = id(dart.call("loadSound", sound))
        assertNotEquals(first, second)
        // Both ids must still be held, because a second load does not free the first.
        assertTrue(EngineProbe.holds(first) && EngineProbe.holds(second))
        assertTrue(dart.call("loadSound", sound + ("path" to "no/such.mp3")).startsWith("error"))
    }

    @Test
    fun loadAssetSoundLoadsFromTheApk() {
        val dart = DartSide()
        assertTrue(EngineProbe.holds(id(dart.call("loadAssetSound", sound + ("path" to "click.mp3")))))
        assertTrue(dart.call("loadAssetSound", sound + ("path" to "missing.mp3")).startsWith("error"))
    }

    @Test
    fun aPlayerHoldsOneSoundAtATime() {
        val player = SPPlayer(DartSide().activity)
        player.loadFile("src/main/assets/click.mp3", false, false)
        val first = player.id
        player.loadAsset("click.mp3", true, false)
        // Loading the asset freed the first sound; release then sets id to -1 and frees the
        // second.
        assertFalse(EngineProbe.holds(first))
        val second = player.id
        assertTrue(EngineProbe.holds(second))
        player.release()
        assertEquals(-1, player.id)
        assertFalse(EngineProbe.holds(second))
    }

    @Test
    fun startAndStopReachTheEngine() {
        // getBridge works only after ExampleActivity.onCreate has set the lateinit
        // audioCoreBridge, which building DartSide's activity does.
        val bridge = DartSide().app.getBridge()
        bridge.startCore()
        assertTrue(EngineProbe.isRunning())
        bridge.stopCore()
        assertFalse(EngineProbe.isRunning())
    }

    @Test
    fun mediaScannerScansThePath() {
        assertEquals("success null", DartSide().call("mediaScanner", mapOf("path" to "/sdcard/take1.wav")))
        assertTrue("/sdcard/take1.wav" in ShadowMediaScannerConnection.getSavedPaths())
    }
}
