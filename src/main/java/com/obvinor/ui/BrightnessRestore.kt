/*
 * When its Compose effect is disposed, writes the saved brightness back to the window and clears
 * the keep-screen-on flag. With a null window it does nothing.
 */
package com.obvinor.ui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class BrightnessRestore(
    private val window: Window?,
    private val oldBrightness: Float
) : DisposableEffectResult {
    override fun dispose() {
        window?.let {
            val params = it.attributes
            params.screenBrightness = oldBrightness
            it.attributes = params
            it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
