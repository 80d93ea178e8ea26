/*
 * Checks OpenKitPrefs against the "FlutterSharedPreferences" file, where every key carries the
 * "flutter." prefix.
 */
package prefs

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OpenKitPrefsTest {
    @Test
    fun writesAndClearsFlutterPreferences() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        OpenKitPrefs.saveTestFlag(context)
        OpenKitPrefs.saveOpenKitId(context, "player-7")
        // The flag is written as false; clearing removes only the OpenKit id and keeps the flag.
        assertEquals(mapOf("flutter.IS_TEST" to false, "flutter.OPEN_KIT_ID" to "player-7"), prefs.all)
        OpenKitPrefs.clearOpenKitId(context)
        assertEquals(mapOf("flutter.IS_TEST" to false), prefs.all)
    }
}
