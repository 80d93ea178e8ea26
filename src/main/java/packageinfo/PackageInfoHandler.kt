package packageinfo

import android.app.Activity
import app.iap.EventStreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Claims no method yet: every call goes on to the next handler.
 */
class PackageInfoHandler(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val stream: EventStreamHandler
) {
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean = false
}
