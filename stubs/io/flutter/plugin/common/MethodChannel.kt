// Stand-in for the Flutter embedding's MethodChannel (not served): handlers are registered with the
// messenger under the channel's name, and invokeMethod is kept by the messenger for the Dart side.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /**
     * The call is only kept in sent and never delivered, while Flutter encodes it and sends it to
     * Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sent += Triple(name, method, arguments)
    }
}
