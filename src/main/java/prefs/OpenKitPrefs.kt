/*
 * Writes and removes values in the preference file that Flutter's shared_preferences plugin reads,
 * using its flutter. key prefix.
 */
package prefs

import android.content.Context
import config.AppConfig

object OpenKitPrefs {
  private const val PREFS_KEY = "FlutterSharedPreferences"
  private const val IS_TEST_KEY = "flutter.IS_TEST"
  private const val OPEN_KIT_ID_KEY = "flutter.OPEN_KIT_ID"

  fun saveTestFlag(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putBoolean(IS_TEST_KEY, AppConfig.IS_TEST)
    // commit writes synchronously, so the value is stored once the method returns.
    editor.commit()
  }

  fun saveOpenKitId(context: Context, id: String) {
    val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putString(OPEN_KIT_ID_KEY, id)
    editor.commit()
  }

  fun clearOpenKitId(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    // Removing the key leaves other entries in the shared file untouched.
    editor.remove(OPEN_KIT_ID_KEY)
    editor.commit()
  }
}
