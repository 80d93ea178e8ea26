package gameservice

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Claims no method and consumes no activity result yet.
 */
class GameServiceMessageHandler(private val activity: Activity) {
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean = false

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
