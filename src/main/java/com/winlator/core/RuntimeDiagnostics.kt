package com.winlator.core

import android.content.Context

/**
 * The startup debug switch. It lives in the runtime preferences under "startupDebugMode", which
 * RuntimeController reads for its initial state; enabled() without a context gives the last value
 * read or written in this process.
 */
object RuntimeDiagnostics {
    @Volatile
    private var cached = false

    fun enabled(): Boolean = cached

    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean("startupDebugMode", false).also { cached = it }

    fun setEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("startupDebugMode", value).apply()
        cached = value
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("aurora-runtime", Context.MODE_PRIVATE)
}
