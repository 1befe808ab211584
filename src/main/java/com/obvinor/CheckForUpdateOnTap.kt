/*
 * Runs an update check each time the element is tapped. The status text changes at once, and the
 * check then runs in a coroutine on the caller's scope, because the tap callback cannot suspend.
 */
package com.obvinor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.obvinor.data.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.checkForUpdateOnTap(scope: CoroutineScope, updateStatus: MutableState<String?>, updateAvailable: MutableState<AppUpdater.UpdateInfo?>) {
    detectTapGestures(onTap = {
        setUpdateStatus(updateStatus, "Checking for update...")
        scope.launch {
            runCatching { AppUpdater.check() }
                .onSuccess { info ->
                    setUpdateAvailable(updateAvailable, if (info.isNewer) info else null)
                    setUpdateStatus(
                        updateStatus,
                        if (info.isNewer) "Update available: ${info.versionName} (${info.versionCode})"
                        else "App is up to date. ${AppUpdater.installedLabel()}",
                    )
                }
                .onFailure {
                    // On failure, the offered update is left as it was. A null message becomes
                    // empty, and longer messages are cut to 120 characters.
                    setUpdateStatus(updateStatus, "Update check failed: ${it.message.orEmpty().take(120)}")
                }
        }
    })
}
