package com.obvinor

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvinor.data.AppLog
import com.obvinor.data.AppUpdater

/**
 * Asks for an app update and stores the result in the two given states; failures are only logged,
 * never rethrown.
 */
internal suspend fun appUpdateCheck(updateAvailable: MutableState<AppUpdater.UpdateInfo?>, updateStatus: MutableState<String>, context: Context) {
    runCatching { AppUpdater.check() }
        .onSuccess { info ->
            updateAvailable.value = if (info.isNewer) info else null
            if (info.isNewer) {
                updateStatus.value = "Update available: ${info.versionName} (${info.versionCode})"
            }
        }
        .onFailure { error ->
            AppLog.write(context, "update_check_failed", error.message.orEmpty().take(160))
        }
}
