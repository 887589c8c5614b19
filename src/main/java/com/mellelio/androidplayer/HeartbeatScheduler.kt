package com.mellelio.androidplayer

import android.os.Handler
import android.os.Looper
import app.bridge.WebBridge

/** Once scheduled, calls the page's heartbeat function every interval, on the main thread. */
class HeartbeatScheduler(val bridge: WebBridge) {

    var started = false
    /** Milliseconds between heartbeats. */
    var interval = 0L
    private val handler = Handler(Looper.getMainLooper())

    fun schedule() {
        handler.postDelayed({
            bridge.evaluateJavascript("playerHeartbeat()")
            schedule()
        }, interval)
    }
}
