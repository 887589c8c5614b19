package com.mellelio.androidplayer

import android.app.Application
import android.content.Intent

class PlayerApplication: Application() {

    lateinit var unsentErrors: UnsentErrors

    override fun onCreate() {
        super.onCreate()
        unsentErrors = UnsentErrors(this)
        Thread.setDefaultUncaughtExceptionHandler(unsentErrors)
    }

    /** Starts the player again, as a new task that replaces the current one. */
    fun restartPlayer() {
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
