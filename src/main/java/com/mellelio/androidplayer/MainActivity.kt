/*
 * Acts as the entry screen. It keeps the display on, hides the action bar and draws behind the
 * system bars, then starts the viewer. On a television device, a warning activity is shown first,
 * but only while a stored preference flag is still true. The viewer starts once that warning
 * returns. When the viewer comes back with RESULT_CANCELED, this activity finishes too.
 */
package com.mellelio.androidplayer

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

class MainActivity: AppCompatActivity() {
    
    companion object {
        /**
         * The preferences file is private to the app.
         */
        const val PREFS_MODE = Context.MODE_PRIVATE
    }
    
    lateinit var viewerIntent: Intent
    lateinit var viewerLauncher: ActivityResultLauncher<Intent>
    lateinit var chromecastWarningIntent: Intent
    lateinit var chromecastWarningLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        supportActionBar?.hide()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        viewerIntent = Intent(this, ViewerActivity::class.java)
        // Both launchers are registered in onCreate because AndroidX requires registration before
        // the activity reaches the started state.
        viewerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_CANCELED) {
                finish()
            }
        }
        
        chromecastWarningIntent = Intent(this, ChromecastWarningActivity::class.java)
        chromecastWarningLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The viewer starts whatever result the warning activity returns.
            launchViewerAndCheckUpdate()
        }

        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val prefs = getPreferences(PREFS_MODE)
        val showWarning = prefs.getBoolean("2131623982", true)
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION && showWarning) {
            chromecastWarningLauncher.launch(chromecastWarningIntent, null)
            // The flag is cleared as soon as the warning is launched, so it is shown at most once
            // per install of these preferences, even if the warning is left early.
            prefs.edit().putBoolean("2131623982", false).apply()
        } else {
            launchViewerAndCheckUpdate()
        }
    }
    
    fun launchViewerAndCheckUpdate(): Unit {
        viewerLauncher.launch(viewerIntent, null)
    }
}
