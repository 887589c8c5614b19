package com.mellelio.androidplayer

import android.content.Context
import java.net.URLEncoder

/**
 * Uncaught exception handler: appends the exception to unsent_errors.log as one
 * code|message|details line, which WebBridge.setHeartbeatInterval sends to the page later, then
 * hands the exception on to the handler it replaced.
 */
class UnsentErrors(val context: Context): Thread.UncaughtExceptionHandler {

    private val previous = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, error: Throwable) {
        val line = "E999999999|" + URLEncoder.encode(error.message ?: error.toString(), "utf-8") + "|" +
            URLEncoder.encode(error.stackTraceToString(), "utf-8") + "\n"
        context.openFileOutput("unsent_errors.log", Context.MODE_APPEND).use { it.write(line.toByteArray()) }
        previous?.uncaughtException(thread, error)
    }
}
