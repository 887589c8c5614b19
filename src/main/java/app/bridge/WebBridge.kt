/*
 * Exposes a set of calls that the page inside the viewer's WebView can make into the app: restart,
 * reboot, screenshots, screen orientation, update requests and heartbeat setup. JavaScript
 * interface methods run off the main thread, so any work that touches the view is posted to the
 * main looper. setHeartbeatInterval starts the heartbeat scheduler once, replays errors saved in
 * the unsent errors file through the event logger, empties that file, and then drains the logger's
 * queued entries back into the page.
 */
package app.bridge

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.mellelio.androidplayer.BasicAdminReceiver
import com.mellelio.androidplayer.PlayerApplication
import com.mellelio.androidplayer.ViewerActivity
import java.io.File
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Collections
import org.json.JSONObject

class WebBridge(val viewerActivity: ViewerActivity) {
    /**
     * Defaults to a no-op, so requestPlayerUpdate does nothing until an owner assigns a real
     * callback.
     */
    var updateCallback: () -> Unit = { }
    var errorsFlushed = false

    @JavascriptInterface
    fun requestRestart() {
        viewerActivity.player.restartPlayer()
    }

    @JavascriptInterface
    fun requestReboot() {
        val app = viewerActivity.player
        try {
            val deviceAdmin = ComponentName(app.applicationContext, BasicAdminReceiver::class.java)
            val devicePolicyManager = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            devicePolicyManager.reboot(deviceAdmin)
        } catch (e: Exception) {
            Log.e(PlayerApplication::class.simpleName, "Could not reboot: " + e.message)
        }
    }

    @JavascriptInterface
    fun requestScreenshot(url: String, clientId: String) {
        // Screenshots are only taken on API 26 and above; older devices return silently.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        Handler(Looper.getMainLooper()).post(ScreenshotTask(this, url, clientId))
    }

    @JavascriptInterface
    fun setScreenOrientation(orientation: Int) {
        // The angle is reduced modulo 360 and then bucketed by quarter turn, so 450 becomes 90 and
        // selects portrait, while 200 selects reverse landscape.
        when (orientation % 360) {
            in 0..89 ->
                viewerActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            in 90..179 ->
                viewerActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            in 180..269 ->
                viewerActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else ->
                viewerActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        }
    }

    @JavascriptInterface
    fun requestPlayerUpdate() {
        updateCallback()
    }

    @JavascriptInterface
    fun setHeartbeatInterval(interval: String) {
        val heartbeatScheduler = viewerActivity.heartbeatScheduler
        // A non-numeric string makes parseLong throw here, before any scheduling or error flushing
        // happens.
        val heartbeatInterval = java.lang.Long.parseLong(interval)
        // The scheduler is configured and started only on the first call with a positive interval;
        // later calls leave the running interval unchanged.
        if (!heartbeatScheduler.started && heartbeatInterval > 0L) {
            heartbeatScheduler.interval = heartbeatInterval
            heartbeatScheduler.started = true
            heartbeatScheduler.schedule()
        }

        val logger = viewerActivity.eventLogger
        val unsentErrors = viewerActivity.player.unsentErrors
        // If the file is missing, an empty list is used, so nothing is sent and the file is not
        // recreated.
        val lines: List<String> = if (File(unsentErrors.context.filesDir, "unsent_errors.log").exists()) {
            unsentErrors.context.openFileInput("unsent_errors.log").use { stream ->
                InputStreamReader(stream).use { reader -> reader.readLines() }
            }
        } else {
            Collections.emptyList()
        }

        // Send the errors stored in the unsent errors file, then empty the file.
        if (lines.isNotEmpty()) {
            for (line in lines) {
                // Each entry is expected as code|message|details, with the message and details
                // URL-encoded; any fields after the third are ignored.
                val fields = line.split('|')
                // Lines with fewer than three fields are reported as one generic error carrying
                // the raw line, instead of being dropped.
                if (fields.size < 3) {
                    val debugInfo = JSONObject()
                    debugInfo.put("line", line)
                    logger.logError("E999999999", "Android illegal unsent errors file entry", debugInfo.toString())
                    continue
                }
                val code = fields[0]
                val message = try {
                    URLDecoder.decode(fields[1], "utf-8")
                } catch (e: UnsupportedEncodingException) {
                    ""
                }
                val details = try {
                    URLDecoder.decode(fields[2], "utf-8")
                } catch (e: UnsupportedEncodingException) {
                    ""
                }
                logger.logError(code, message, details)
            }
            // Opening the file in private mode and closing it straight away truncates it, so the
            // same errors are not sent again on the next call.
            unsentErrors.context.openFileOutput("unsent_errors.log", Context.MODE_PRIVATE).close()
        }

        errorsFlushed = true
        // Send the queued log entries.
        while (!logger.queue.isEmpty()) {
            val entry = logger.queue.pollFirst()
            // Each queued entry is posted to the main thread, not evaluated directly, because this
            // method runs on the bridge's background thread.
            logger.bridge.evaluateOnMainThread(entry)
        }
    }

    /** Evaluate the given Javascript string within the webview. */
    fun evaluateJavascript(text: String) {
        // WebView requires this call on the main thread; off-thread callers use
        // evaluateOnMainThread.
        viewerActivity.webview!!.evaluateJavascript(text, null)
    }

    /** Does not need to be called from within UI thread. */
    fun evaluateOnMainThread(text: String) {
        Handler(Looper.getMainLooper()).post(EvaluateJsTask(this, text))
    }
}
