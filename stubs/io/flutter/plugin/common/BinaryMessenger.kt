// Stand-in for the Flutter embedding's BinaryMessenger (not served): the Dart side's stand-in calls
// a channel's handler through call and reads the Reply; what the app sends with invokeMethod is
// kept in sent.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val sent = mutableListOf<Triple<String, String, Any?>>()

    /**
     * Arguments reach the handler as plain objects with no codec, unlike Flutter's messenger,
     * which sends encoded bytes.
     */
    fun call(channel: String, method: String, arguments: Any?): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** A reply to one call: kind stays null until the handler answers. */
    class Reply : MethodChannel.Result {
        var kind: String? = null
        var value: Any? = null

        override fun success(result: Any?) {
            kind = "success"
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            kind = "error"
            value = errorCode
        }

        override fun notImplemented() {
            kind = "notImplemented"
        }

        override fun toString() = if (kind == "notImplemented") "$kind" else "$kind $value"
    }
}
