package com.obvinor.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The sync server's URL and shared token, in the private "sync" preferences. Sync and book upload
 * run only when both are set.
 */
class SyncPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("sync", Context.MODE_PRIVATE)

    var url: String
        get() = prefs.getString("url", "").orEmpty()
        set(v) { prefs.edit().putString("url", v.trim()).apply() }

    var token: String
        get() = prefs.getString("token", "").orEmpty()
        set(v) { prefs.edit().putString("token", v.trim()).apply() }

    val configured: Boolean get() = url.isNotBlank() && token.isNotBlank()
}
