/*
 * Launches MainActivity, takes the intent it started and builds a ViewerActivity from it, then
 * prints the class that was started, the first child of the content view, whether the bridge is
 * attached and the address the page loaded. It asserts nothing, so it passes whatever it prints.
 */
package com.mellelio.androidplayer

import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Starts the player as the launcher does and prints what is on screen: mvn test -Dtest=StartPlayer */
@RunWith(RobolectricTestRunner::class)
class StartPlayer {

    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reading the next started activity also takes its intent off the shadow's stack; that
        // intent is reused to build the viewer.
        val started = shadowOf(main).nextStartedActivity
        println("MainActivity started " + started.component!!.className)
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java, started).setup().get()
        val webview = shadowOf(viewer.webview) as ShadowWebView
        // The identity check shows whether the page sees this viewer's own bridge as player.
        println("On screen: " + viewer.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).javaClass.name +
            ", bridge \"player\" attached: " + (webview.getJavascriptInterface("player") === viewer.webBridge))
        println("Page address: " + webview.lastLoadedUrl)
    }
}
