/*
 * Robolectric tests of app-level behaviour: how MainActivity chooses between the warning activity
 * and the viewer, what the viewer loads, what the bridge's restart, reboot and orientation
 * requests do, and how PlayerApplication's uncaught-exception handler writes errors. Activities
 * started for a result are read back from shadows and handed results by hand.
 */
package com.mellelio.androidplayer

import android.app.Activity
import android.app.UiModeManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.widget.Button
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * The cast relies on PlayerApplication being the running application, whose onCreate installs
     * UnsentErrors as the default handler that the last test uses.
     */
    private val app: PlayerApplication = RuntimeEnvironment.getApplication() as PlayerApplication

    @Test
    fun startOpensViewerAndCancelledViewerFinishesMain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity starts the viewer for a result and stays open until that result comes back.
        val viewer = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ViewerActivity::class.java.name, viewer.component!!.className)
        assertFalse(main.isFinishing)
        shadowOf(main).receiveResult(viewer, Activity.RESULT_CANCELED, null)
        assertTrue(main.isFinishing)
    }

    @Test
    fun televisionShowsWarningOnceThenViewer() {
        // Television mode is what makes MainActivity show the warning first.
        shadowOf(app.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val warningIntent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ChromecastWarningActivity::class.java.name, warningIntent.component!!.className)
        val warning = Robolectric.buildActivity(ChromecastWarningActivity::class.java, warningIntent).setup().get()
        warning.findViewById<Button>(R.id.close)!!.performClick()
        assertTrue(warning.isFinishing)
        // Coming back from the warning, even when it is cancelled, starts the viewer.
        shadowOf(main).receiveResult(warningIntent, Activity.RESULT_CANCELED, null)
        assertEquals(ViewerActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)

        // A second launch goes straight to the viewer, so the warning's shown state outlives the
        // first MainActivity.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ViewerActivity::class.java.name, shadowOf(second).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun viewerLoadsPageWithBridge() {
        val viewer = startViewer()
        val shadow = shadowOf(viewer.webview) as ShadowWebView
        assertEquals(viewer.getString(R.string.player_url), shadow.lastLoadedUrl)
        // An identity check: the exact bridge instance is exposed under the name player.
        assertTrue(shadow.getJavascriptInterface("player") === viewer.webBridge)
    }

    @Test
    fun requestRestartStartsMainAsNewClearedTask() {
        startViewer().webBridge.requestRestart()
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // Comparing the whole flags value also proves that no other flag is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }

    @Test
    fun requestRebootNamesTheAdminReceiver() {
        val rebooted = mutableListOf<Any?>()
        val service = Class.forName("android.app.admin.IDevicePolicyManager")
        // A dynamic proxy for the hidden policy service interface records the admin component
        // passed to reboot and returns null for every call.
        val recorder = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            if (method.name == "reboot") rebooted += args[0]
            null
        }
        // Replacing the manager's service field sends its reboot call to the recorder.
        ReflectionHelpers.setField(app.getSystemService(DevicePolicyManager::class.java), "mService", recorder)
        startViewer().webBridge.requestReboot()
        assertEquals(listOf(ComponentName(app, BasicAdminReceiver::class.java)), rebooted)
    }

    @Test
    fun screenOrientationWrapsFullTurns() {
        val viewer = startViewer()
        // 450 degrees is 90 after one full turn, and the expected result is portrait.
        viewer.webBridge.setScreenOrientation(450)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.requestedOrientation)
    }

    @Test
    fun uncaughtExceptionIsWrittenToUnsentErrors() {
        // The message contains a pipe, which must come out encoded so it cannot split the
        // code|message|details fields.
        val thread = Thread { throw IllegalStateException("player stopped | twice") }
        thread.start()
        // join makes sure the handler has written the file before the file is read.
        thread.join()
        val line = File(app.filesDir, "unsent_errors.log").readLines().single()
        // URL encoding turns spaces into + and the pipe into %7C; the details field starts with
        // the exception's class name from the stack trace.
        assertTrue(line, line.startsWith("E999999999|player+stopped+%7C+twice|java.lang.IllegalStateException"))
    }
}
