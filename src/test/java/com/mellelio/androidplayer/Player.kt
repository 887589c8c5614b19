package com.mellelio.androidplayer

import android.webkit.WebView
import java.time.LocalDate
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the launcher does and opens the viewer that MainActivity starts. Today's update
 * checks are used up first (unless checksToday says otherwise), so that the viewer's own check
 * fetches nothing.
 */
fun startViewer(checksToday: Int = 10): ViewerActivity {
    RuntimeEnvironment.getApplication().getSharedPreferences("ViewerActivity", 0).edit()
        .putString("2131623981", LocalDate.now().toString()).putInt("2131623983", checksToday).commit()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val intent = shadowOf(main).nextStartedActivity
    return Robolectric.buildActivity(ViewerActivity::class.java, intent).setup().get()
}

/** Takes the page's place in the viewer: records every JavaScript call made on it. */
fun recordPage(viewer: ViewerActivity): MutableList<String> {
    val calls = mutableListOf<String>()
    viewer.webview = object: WebView(viewer) {
        override fun evaluateJavascript(script: String, resultCallback: android.webkit.ValueCallback<String>?) {
            calls += script
        }
    }
    return calls
}
