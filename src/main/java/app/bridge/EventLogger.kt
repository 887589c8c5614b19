package app.bridge

import java.util.concurrent.ConcurrentLinkedDeque
import org.json.JSONObject

/**
 * Sends log entries to the page's playerLog(code, message, details). Entries are queued, oldest
 * first, until the bridge has flushed the unsent errors; WebBridge.setHeartbeatInterval sends them.
 */
class EventLogger(val bridge: WebBridge) {

    val queue = ConcurrentLinkedDeque<String>()

    fun log(code: String, message: String, details: String) {
        logError(code, message, details)
    }

    fun logError(code: String, message: String, details: String) {
        val call = "playerLog(" + JSONObject.quote(code) + ", " + JSONObject.quote(message) + ", " +
            JSONObject.quote(details) + ")"
        if (bridge.errorsFlushed) {
            bridge.evaluateOnMainThread(call)
        } else {
            queue.addLast(call)
        }
    }
}
