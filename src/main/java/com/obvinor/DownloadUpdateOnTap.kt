/*
 * Each tap starts downloading the given update and opening its installer, reporting progress and
 * the outcome through the shared status text. The work is launched on the caller's scope because
 * the tap callback cannot suspend.
 */
package com.obvinor

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.obvinor.data.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.downloadUpdateOnTap(available: AppUpdater.UpdateInfo, scope: CoroutineScope, updateStatus: MutableState<String?>, context: Context) {
    detectTapGestures(onTap = {
        setUpdateStatus(updateStatus, "Downloading ${available.versionName}...")
        scope.launch {
            runCatching { AppUpdater.downloadAndOpenInstaller(context, available) }
                .onSuccess { setUpdateStatus(updateStatus, "Installer opened. Confirm install in Android.") }
                .onFailure { setUpdateStatus(updateStatus, "Update failed: ${it.message.orEmpty().take(120)}") }
        }
    })
}
