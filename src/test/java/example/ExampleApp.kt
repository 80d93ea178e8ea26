package example

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import app.audio.AudioCoreBridge
import app.audio.AudioCoreWrapper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plugin.FlutterGeneralPlugin
import stickers.StickerPackProvider
import whatsapp.StickerBuilder
import java.lang.ref.WeakReference

/** The Flutter app's application: it owns the audio core's bridge and builds the sticker pack. */
class ExampleApp : Application(), AudioCoreWrapper, StickerBuilder by StickerPackProvider {
    lateinit var audioCoreBridge: AudioCoreBridge
    override fun getBridge() = audioCoreBridge
}

class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as ExampleApp).audioCoreBridge = AudioCoreBridge(WeakReference(this), "example", 1)
    }
}

/**
 * The Flutter app around the plugin: attaches FlutterGeneralPlugin to the engine stand-in and to an
 * activity, listens to the "iap" stream, and plays the Dart side. What reaches the Dart side is
 * kept in [received], in arrival order.
 */
class DartSide {
    val app = RuntimeEnvironment.getApplication() as ExampleApp
    val activity: Activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    val messenger = BinaryMessenger()
    val engineBinding = FlutterPlugin.FlutterPluginBinding(app, messenger)
    var activityBinding = ActivityPluginBinding(activity)
    val plugin = FlutterGeneralPlugin()
    val received = mutableListOf<String>()

    init {
        messenger.dart = { channel, call -> received += "$channel: ${call.method} ${call.arguments}" }
        plugin.onAttachedToEngine(engineBinding)
        plugin.onAttachedToActivity(activityBinding)
        messenger.listen("iap") { received += "iap: $it" }
    }

    /** A configuration change: the activity is detached, then a new binding is attached. */
    fun reattach() {
        plugin.onDetachedFromActivityForConfigChanges()
        activityBinding = ActivityPluginBinding(activity)
        plugin.onReattachedToActivityForConfigChanges(activityBinding)
    }

    /** Sends a call on "flutter_general", lets the main looper run, and answers the reply. */
    fun call(method: String, arguments: Map<String, Any?>? = null): String {
        var reply = "no reply"
        messenger.send("flutter_general", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode $errorMessage"
            }
            override fun notImplemented() { reply = "not implemented" }
        })
        settle()
        return reply
    }

    /** Runs the main looper until [done] holds, or about a second passes (MIDI bytes come from other threads). */
    fun settle(done: () -> Boolean = { true }) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() && i > 0) return
            Thread.sleep(10)
        }
    }
}
