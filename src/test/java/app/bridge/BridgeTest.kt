/*
 * Robolectric tests that drive WebBridge through a started viewer, with recordPage collecting each
 * script evaluated on the view so it can be asserted. Bridge calls are posted to the main looper,
 * so each test idles the looper's shadow before checking. The screenshot test runs a local HTTP
 * server and polls the real WebView shadow, because capture and upload finish on other threads.
 */
package app.bridge

import android.os.Looper
import com.mellelio.androidplayer.recordPage
import com.mellelio.androidplayer.startViewer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    @Test
    fun heartbeatIntervalFlushesUnsentErrorsAndQueueThenBeats() {
        val viewer = startViewer()
        val page = recordPage(viewer)
        viewer.eventLogger.log("E000000001", "queued", "{}")
        // Three lines: a plain entry, one with an encoded pipe and an extra trailing field, and
        // one with no separators at all, which should come back as an illegal-entry report.
        File(viewer.filesDir, "unsent_errors.log").writeText(
            "E000000002|first+error|at+a\nE000000003|second%7Cerror|at+b|extra\nno fields\n")

        viewer.webBridge.setHeartbeatInterval("1000")
        shadowOf(Looper.getMainLooper()).idle()

        // The queued entry reaches the page before the file's entries, which keep file order; %7C
        // decodes to a pipe, + to a space, and the field after details is dropped.
        assertEquals(listOf(
            """playerLog("E000000001", "queued", "{}")""",
            """playerLog("E000000002", "first error", "at a")""",
            """playerLog("E000000003", "second|error", "at b")""",
            """playerLog("E999999999", "Android illegal unsent errors file entry", "{\"line\":\"no fields\"}")"""), page)
        // After flushing, the file has no content left.
        assertEquals(0L, File(viewer.filesDir, "unsent_errors.log").length())
        // With an interval of 1000 ms, advancing the fake clock by exactly that much fires the
        // first heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("playerHeartbeat()", page.last())
    }

    @Test
    fun zeroIntervalStartsNoHeartbeat() {
        val viewer = startViewer()
        val page = recordPage(viewer)
        // An interval of "0" must leave the scheduler unstarted, so even a minute of fake time
        // brings no heartbeat.
        viewer.webBridge.setHeartbeatInterval("0")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertFalse(viewer.heartbeatScheduler.started)
        assertFalse(page.contains("playerHeartbeat()"))
    }

    @Test
    fun entryIsHeldBeforeFlushAndSentAfter() {
        val viewer = startViewer()
        val page = recordPage(viewer)
        viewer.eventLogger.logError("E000000004", "before", "")
        shadowOf(Looper.getMainLooper()).idle()
        // errorsFlushed is still false, so the entry stays in the queue instead of reaching the
        // page.
        assertTrue(page.isEmpty())
        assertEquals("""playerLog("E000000004", "before", "")""", viewer.eventLogger.queue.last)

        // Setting the flag directly skips the flush, so the next entry goes straight to the page
        // while the earlier one stays queued.
        viewer.webBridge.errorsFlushed = true
        viewer.eventLogger.logError("E000000005", "after", "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("""playerLog("E000000005", "after", "")"""), page)
    }

    @Test
    fun screenshotIsUploadedAndAnswered() {
        val uploads = mutableListOf<Int>()
        // Port 0 picks a free port; the handler records each body size and answers 200 only to a
        // PUT on /shot.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            uploads += exchange.requestBody.readBytes().size
            val status = if (exchange.requestMethod == "PUT" && exchange.requestURI.path == "/shot") 200 else 403
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        try {
            val viewer = startViewer()
            val base = "http://127.0.0.1:" + server.address.port
            assertEquals("""playerScreenshotResult("client 1", true)""", screenshot(viewer, "$base/shot", "client 1"))
            assertTrue(uploads.single() > 0)
            // The 403 from the server reaches the page as false.
            assertEquals("""playerScreenshotResult("client 2", false)""", screenshot(viewer, "$base/refused", "client 2"))
        } finally {
            server.stop(0)
        }
    }

    private fun screenshot(viewer: com.mellelio.androidplayer.ViewerActivity, url: String, clientId: String): String? {
        val webview = shadowOf(viewer.webview) as ShadowWebView
        viewer.webBridge.requestScreenshot(url, clientId)
        val deadline = System.currentTimeMillis() + 10000
        // Polls until a script naming this clientId appears or ten seconds pass, idling the main
        // looper so the PixelCopy callback and the posted script can run; on timeout it returns
        // whatever was evaluated last.
        while (webview.lastEvaluatedJavascript?.contains(clientId) != true && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return webview.lastEvaluatedJavascript
    }
}
