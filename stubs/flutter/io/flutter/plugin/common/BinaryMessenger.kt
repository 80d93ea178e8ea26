/*
 * Stand-in for the Flutter engine's messenger (Flutter's engine is served by no registry here).
 * It routes method calls and events in-process by channel name, with no codec and no threads:
 * the platform side registers its handlers, and the Dart side that a host plays sends calls with
 * send, listens to event streams with listen, and receives what the platform invokes in dart.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** The Dart side: gets every method the platform invokes, with its channel's name. */
    var dart: (channel: String, call: MethodCall) -> Unit = { _, _ -> }

    /** A call from the Dart side; a handler's exception comes back as the error "error", as in Flutter. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: Exception) {
            result.error("error", e.message, null)
        }
    }

    fun listen(channel: String, sink: EventChannel.EventSink) = streamHandlers[channel]?.onListen(null, sink)
}
