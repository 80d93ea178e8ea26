/*
 * Routes every call on the "flutter_general" method channel through a fixed chain of feature
 * handlers, and the first handler that claims a call answers it. Audio, security and the two
 * event-stream handlers are built once per engine in onAttachedToEngine. The game-service, IAP,
 * package-info and WhatsApp handlers and the coroutine scope are rebuilt on each activity attach.
 * Because of this split, engine attach must come first, and a call that gets past the audio and
 * security handlers before any activity is attached throws on the uninitialized lateinit handler.
 * Activity results are forwarded only to the game-service handler.
 */
package plugin

import android.content.Context
import android.content.Intent
import android.content.res.AssetManager

import app.audio.AudioCoreWrapper
import app.audio.MidiMessageHandler
import app.iap.EventStreamHandler
import app.iap.IAPMessageHandler

import gameservice.GameServiceMessageHandler

import security.SecurityMessageHandler

import whatsapp.StickerBuilder
import whatsapp.WhatsAppMessageHandler

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import packageinfo.PackageInfoHandler

/** FlutterGeneralPlugin */
class FlutterGeneralPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, ActivityAware {

    /**
     * Made on each activity attach and cancelled on each detach; it is passed to the IAP and
     * package-info handlers, and cancelling it cancels any coroutine launched in it.
     */
    private lateinit var scope: CoroutineScope
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    private lateinit var assets: AssetManager
    private lateinit var applicationContext: Context
    private lateinit var audioMessageHandler: MidiMessageHandler
    private lateinit var securityMessageHandler: SecurityMessageHandler
    private lateinit var gameServiceMessageHandler: GameServiceMessageHandler
    private lateinit var iapMessageHandler: IAPMessageHandler
    private lateinit var packageInfoMessageHandler: PackageInfoHandler
    private lateinit var whatsAppMessageHandler: WhatsAppMessageHandler
    /**
     * Engine-scoped, so the same instance is handed to every new IAP handler after a re-attach,
     * and the "iap" event channel outlives any one activity.
     */
    private lateinit var iapStreamHandler: EventStreamHandler
    private lateinit var packageInfoStreamHandler: EventStreamHandler
    /**
     * Null while no activity is attached; kept only so detach can unregister the activity-result
     * listener.
     */
    private var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name has to match the one the Dart side opens, or calls never arrive.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_general")
        channel.setMethodCallHandler(this)

        applicationContext = flutterPluginBinding.applicationContext
        // The application class must implement AudioCoreWrapper, or this cast throws
        // ClassCastException during engine attach.
        audioMessageHandler = MidiMessageHandler(
            applicationContext, (applicationContext as AudioCoreWrapper), flutterPluginBinding.binaryMessenger
        )
        securityMessageHandler = SecurityMessageHandler()
        // Each event channel is created once per engine; only its handler object is shared with
        // the activity-scoped handlers.
        iapStreamHandler = EventStreamHandler(EventChannel(flutterPluginBinding.binaryMessenger, "iap"))
        packageInfoStreamHandler = EventStreamHandler(EventChannel(flutterPluginBinding.binaryMessenger, "packageInfo"))
    }

    override fun onDetachedFromActivity() {
        // A cancelled scope cannot run new work, which is why onAttachedToActivity always builds a
        // fresh one.
        scope.cancel()
        // Unregistering stops results from the old activity reaching this plugin, and dropping the
        // binding stops this plugin from holding that activity.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    /**
     * Activity-bound handlers are rebuilt on every attach, including after a configuration change,
     * so they always hold the current activity and a live scope (each detach cancels the old one).
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
        // Main runs them on the UI thread.
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        activityBinding = binding
        assets = binding.activity.assets
        gameServiceMessageHandler = GameServiceMessageHandler(binding.activity)
        iapMessageHandler = IAPMessageHandler(
            binding.activity, scope, iapStreamHandler
        )
        packageInfoMessageHandler = PackageInfoHandler(
            binding.activity, scope, packageInfoStreamHandler
        )
        whatsAppMessageHandler = WhatsAppMessageHandler(
            applicationContext as StickerBuilder,
            binding.activity
        )
        binding.addActivityResultListener(this)
    }

    /**
     * The order of the checks sets priority: if two handlers claim the same method, the earlier
     * one wins. A call that all six decline gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (audioMessageHandler.handleCall(call, result)) return
        if (securityMessageHandler.handle(call, result)) return
        if (gameServiceMessageHandler.handle(call, result)) return
        if (iapMessageHandler.handle(call, result)) return
        if (packageInfoMessageHandler.handle(call, result)) return
        if (whatsAppMessageHandler.handle(call, result)) return

        result.notImplemented()
    }

    /**
     * A configuration change tears down the same way a full detach does, and
     * onReattachedToActivityForConfigChanges then rebuilds everything.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * Returns the game-service handler's answer unchanged; true marks the result as consumed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        gameServiceMessageHandler.handleActivityResult(requestCode, resultCode, data)

}
