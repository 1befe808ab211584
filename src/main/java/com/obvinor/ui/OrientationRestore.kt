/*
 * On dispose, gives the activity back its saved requested orientation. With a null activity it
 * does nothing.
 */
package com.obvinor.ui

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

class OrientationRestore(
    private val activity: Activity?,
    private val oldOrientation: Int
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = oldOrientation
    }
}
