/*
 * Builds the bridge and its two helpers, then a JavaScript-enabled WebView that exposes the bridge
 * to the page as the global player, loads the configured address and starts an update check. The
 * logger and the heartbeat scheduler share the one WebBridge instance.
 */
package com.mellelio.androidplayer

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.bridge.EventLogger
import app.bridge.WebBridge
import app.update.UpdateChecker

/** The full-screen web viewer: shows the player's page with the bridge attached. */
class ViewerActivity: AppCompatActivity() {

    lateinit var player: PlayerApplication
    var webview: WebView? = null
    lateinit var webBridge: WebBridge
    lateinit var eventLogger: EventLogger
    lateinit var heartbeatScheduler: HeartbeatScheduler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = application as PlayerApplication
        // The bridge comes first because the logger and the scheduler take it in their
        // constructors.
        webBridge = WebBridge(this)
        eventLogger = EventLogger(webBridge)
        heartbeatScheduler = HeartbeatScheduler(webBridge)

        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.addJavascriptInterface(webBridge, "player")
        setContentView(view)
        // The field is set before loading, so bridge code can reach the view as soon as the page
        // calls in.
        webview = view
        view.loadUrl(getString(R.string.player_url))
        UpdateChecker(this)
    }
}
