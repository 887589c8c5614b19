/*
 * Capture and upload happen on different threads: PixelCopy delivers its result on the main
 * looper, and the upload then runs on a fresh thread so the network call stays off the main
 * looper. The answer to the page always goes back through evaluateOnMainThread, whether the copy
 * or the upload failed.
 */
package app.bridge

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.annotation.RequiresApi
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Copies the viewer's window into a bitmap of the WebView's size, uploads it as PNG by HTTP PUT to
 * url on a background thread, and answers the page's playerScreenshotResult(clientId, success).
 */
@RequiresApi(26)
class ScreenshotTask(val bridge: WebBridge, val url: String, val clientId: String): Runnable {

    override fun run() {
        val webview = bridge.viewerActivity.webview!!
        // The bitmap takes the WebView's measured size, so a view that has not been measured yet
        // gives zero dimensions.
        val bitmap = Bitmap.createBitmap(webview.measuredWidth, webview.measuredHeight, Bitmap.Config.ARGB_8888)
        PixelCopy.request(bridge.viewerActivity.window, bitmap, { result ->
            Thread {
                // The && short-circuits, so a failed copy skips the upload and reports false;
                // otherwise the upload's result alone decides.
                val success = result == PixelCopy.SUCCESS && upload(bitmap)
                bridge.evaluateOnMainThread("playerScreenshotResult(" + JSONObject.quote(clientId) + ", " + success + ")")
            }.start()
        }, Handler(Looper.getMainLooper()))
    }

    private fun upload(bitmap: Bitmap): Boolean {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "image/png")
            // use closes the stream once PNG encoding ends; PNG is lossless, so the quality value
            // 100 has no effect.
            connection.outputStream.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Any 2xx status counts as success, for example 200 gives true and 403 false; an
            // IOException, such as a refused connection, also gives false.
            connection.responseCode in 200..299
        } catch (e: IOException) {
            false
        }
    }
}
