package com.mellelio.androidplayer

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/** Shown once on a television before the viewer opens; its button closes it. */
class ChromecastWarningActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chromecast_warning)
        findViewById<Button>(R.id.close)!!.setOnClickListener { finish() }
    }
}
