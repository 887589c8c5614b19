/*
 * Robolectric tests of the update path: the per-day check counter kept in the viewer's
 * preferences, RolloutTask's validation of a rollout file read through a temporary file URI, and
 * ApkInstaller streaming a download into a package installer session. Log entries are read from
 * the event logger's queue, where they wait because a freshly started viewer has not flushed
 * errors. serveApk serves a four-byte body from a local server only while its block runs.
 */
package app.update

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import com.mellelio.androidplayer.ViewerActivity
import com.mellelio.androidplayer.startViewer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Takes a copy of the queued playerLog calls, oldest first.
     */
    private fun logged(viewer: ViewerActivity) = viewer.eventLogger.queue.toList()

    private fun rollout(viewer: ViewerActivity, content: String): List<String> {
        val file = folder.newFile()
        file.writeText(content)
        // The task runs on the test thread, so its entries are already queued when rollout
        // returns.
        RolloutTask(UpdateChecker(viewer), file.toURI().toString()).run()
        return logged(viewer)
    }

    private fun serveApk(block: (String) -> Unit) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/player.apk") { exchange ->
            exchange.sendResponseHeaders(200, 4)
            exchange.responseBody.use { it.write(byteArrayOf(0x50, 0x4b, 3, 4)) }
        }
        server.start()
        try {
            // The block gets the full URL with the chosen port, and the server stops even if the
            // block throws.
            block("http://127.0.0.1:" + server.address.port + "/player.apk")
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun checksAreCountedPerDayAndElevenStartARollout() {
        // Nine checks are recorded beforehand, so the viewer's own check makes ten and the next
        // constructor makes eleven.
        val viewer = startViewer(checksToday = 9)
        val preferences = viewer.getPreferences(0)
        assertEquals(10, preferences.getInt("2131623983", -1))
        UpdateChecker(viewer)
        assertEquals(11, preferences.getInt("2131623983", -1))

        // A past date makes the next check reset the counter to zero and store today's date.
        preferences.edit().putString("2131623981", "2000-01-01").commit()
        UpdateChecker(viewer)
        assertEquals(0, preferences.getInt("2131623983", -1))
        assertEquals(LocalDate.now().toString(), preferences.getString("2131623981", null))

        // The 11th check (count 10) and the new day's first fetch the fixed address, which does not
        // resolve here; the 12th fetches nothing.
        val deadline = System.currentTimeMillis() + 20000
        // Waits up to 20 seconds for two download-error entries, then half a second more so that
        // any third entry would be counted.
        while (logged(viewer).size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        Thread.sleep(500)
        assertEquals(2, logged(viewer).size)
        assertTrue(logged(viewer).all { it.startsWith("playerLog(\"E000000011\", \"APK rollout file download error\"") })
    }

    @Test
    fun validRolloutLogsNothing() {
        // A play-store URL, pct 100 and a version pass validation, so nothing is logged.
        val viewer = startViewer()
        assertEquals(emptyList<String>(),
            rollout(viewer, """{"urls": {"play-store": "https://vendor.example/p.apk"}, "pct": 100, "programVersion": "4.9.0"}"""))
    }

    @Test
    fun badRolloutFieldsAreEachLogged() {
        val viewer = startViewer()
        // Without urls, three entries are queued in this order: the missing item, the invalid
        // percentage, then the invalid version.
        val missing = rollout(viewer, """{"pct": 50, "programVersion": "4.9.0"}""")
        assertEquals(3, missing.size)
        assertTrue(missing[0].startsWith("playerLog(\"E999999999\", \"Missing configuration item\""))
        assertEquals("playerLog(\"E999999999\", \"Invalid configuration value\", \"Invalid percentage\")", missing[1])
        assertEquals("playerLog(\"E999999999\", \"Invalid configuration value\", \"Invalid version\")", missing[2])

        // Clearing the queue makes the second file's entries the only ones left.
        viewer.eventLogger.queue.clear()
        // A pct of 101 is out of range and yields only the percentage entry.
        assertEquals(listOf(missing[1]),
            rollout(viewer, """{"urls": {"play-store": "u"}, "pct": 101, "programVersion": "4.9.0"}"""))
    }

    @Test
    fun rolloutThatIsNotJsonIsLogged() {
        val viewer = startViewer()
        // Text that is not JSON yields exactly one entry, whose details are a JSON object naming
        // the JSONException.
        val entry = rollout(viewer, "<html>moved</html>").single()
        assertTrue(entry, entry.startsWith("playerLog(\"E999999999\", \"Invalid APK rollout file content\", \"{"))
        assertTrue(entry, entry.contains("JSONException"))
    }

    @Test
    fun apkIsStreamedIntoACommittedSession() {
        val viewer = startViewer()
        serveApk { url -> ApkInstaller(viewer, url) }
        val installer = viewer.packageManager.packageInstaller
        // Once the constructor returns there is exactly one session, and it is for this app's own
        // package.
        assertEquals(viewer.packageName, installer.allSessions.single().appPackageName)
        shadowOf(Looper.getMainLooper()).idle()
        // single throws unless exactly one completion broadcast with the package-prefixed action
        // was sent.
        shadowOf(viewer.application).broadcastIntents.single { it.action == viewer.packageName + ".INSTALL_COMPLETE" }
        // A successful status starts no activity.
        assertNull(shadowOf(viewer).nextStartedActivity)
        assertEquals(emptyList<String>(), logged(viewer))
    }

    @Test
    fun refusedApkDownloadIsLoggedWithUrl() {
        val viewer = startViewer()
        // The connection to port 9 fails, so the download error is logged with this URL in its
        // details.
        val url = "http://127.0.0.1:9/player.apk"
        ApkInstaller(viewer, url)
        // Wrapping the call's arguments in brackets parses them as a JSON array of three strings;
        // the third string is itself a JSON object.
        val call = JSONArray("[" + logged(viewer).single().removePrefix("playerLog(").removeSuffix(")") + "]")
        assertEquals("E000000011", call.getString(0))
        assertEquals("APK install file download error", call.getString(1))
        assertEquals(url, JSONObject(call.getString(2)).getString("url"))
    }

    @Test
    fun pendingUserActionStartsOnlyTheSystemInstaller() {
        val viewer = startViewer()
        serveApk { url -> ApkInstaller(viewer, url) }
        // The test installer reports success at commit; a device asks the user before that.
        val receiver = shadowOf(viewer.application).registeredReceivers
            .single { it.intentFilter.hasAction(viewer.packageName + ".INSTALL_COMPLETE") }.broadcastReceiver
        // Delivers a pending-user-action status whose confirmation intent names the given
        // component, and returns the activity that it started, if any.
        fun status(confirm: ComponentName): Intent? {
            receiver.onReceive(viewer.application, Intent(viewer.packageName + ".INSTALL_COMPLETE")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent().setComponent(confirm)))
            return shadowOf(viewer).nextStartedActivity
        }
        val system = ComponentName("com.google.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        assertEquals(system, status(system)?.component)
        // A confirmation intent that names any other component starts nothing.
        assertNull(status(ComponentName("com.example.installer", "com.example.installer.Confirm")))
    }

    @Test
    fun requestPlayerUpdateRunsTheInstallClickHandler() {
        val viewer = startViewer()
        serveApk { url ->
            val config = UpdateConfig(JSONObject().put("urls", JSONObject().put("play-store", url))
                .put("pct", 100).put("programVersion", "4.9.0"), viewer.eventLogger, null, 4)
            // Set as RolloutTask sets it, from Java, where the handler is a raw Function0.
            @Suppress("UNCHECKED_CAST")
            viewer.webBridge.updateCallback = InstallClickHandler(UpdateChecker(viewer), config) as () -> Unit
            // The handler set above runs while the server is still up, so its install can download
            // the served file.
            viewer.webBridge.requestPlayerUpdate()
        }
        assertEquals(viewer.packageName, viewer.packageManager.packageInstaller.allSessions.single().appPackageName)
    }
}
