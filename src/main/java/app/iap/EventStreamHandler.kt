/*
 * Registers itself on the given event channel at construction and holds the current listener's
 * sink, which getSink returns and which is null before listening or after cancel.
 */
package app.iap

import io.flutter.plugin.common.EventChannel

class EventStreamHandler(channel: EventChannel) : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null

    init {
        channel.setStreamHandler(this)
    }

    fun getSink(): EventChannel.EventSink? {
        return sink
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
