/*
 * Checks for a newer app build and, if there is one, downloads it and opens the system installer.
 * Each stage is reported as text through setSyncStatus on the shared syncStatus state. Any failure
 * other than cancellation is shown in that status and written to AppLog.
 */
package com.obvinor.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvinor.data.AppLog
import com.obvinor.data.AppUpdater
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun checkForAppUpdate(
    syncStatus: MutableState<String>,
    context: Context
) {
    setSyncStatus(syncStatus, "Checking app version...")
    runCatching {
        val update = AppUpdater.check()
        if (update.isNewer) {
            setSyncStatus(syncStatus, "Downloading ${update.versionName} (${update.versionCode})...")
            AppUpdater.downloadAndOpenInstaller(context, update)
            setSyncStatus(syncStatus, "Installer opened for ${update.versionName}. Confirm install in Android.")
        } else {
            setSyncStatus(syncStatus, "App is up to date. ${AppUpdater.installedLabel()}")
        }
    }.onFailure {
        // A cancelled check is no failure: the cancellation goes on to the caller.
        if (it is CancellationException) throw it
        // A null message becomes an empty string. The text is cut to 160 characters for the status
        // and 180 for the log.
        setSyncStatus(syncStatus, "Update failed: ${it.message.orEmpty().take(160)}")
        AppLog.write(context, "app_update_failed", it.message.orEmpty().take(180))
    }
}
