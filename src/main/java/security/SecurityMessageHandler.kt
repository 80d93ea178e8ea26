package security

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Claims no method yet: every call goes on to the next handler.
 */
class SecurityMessageHandler {
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean = false
}
