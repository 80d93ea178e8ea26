package whatsapp

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Claims no method yet: every call goes on to the next handler.
 */
class WhatsAppMessageHandler(private val stickerBuilder: StickerBuilder, private val activity: Activity) {
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean = false
}
