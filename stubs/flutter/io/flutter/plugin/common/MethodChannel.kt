/*
 * Stand-in for Flutter's MethodChannel, routed through the BinaryMessenger stand-in.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /**
     * The call goes at once, unencoded, to the host's dart function, where Flutter encodes it and
     * sends it to Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.dart(name, MethodCall(method, arguments))

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
