package com.obvinor.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler for the split divider drag. Vertical drag moves the
 * split fraction, kept within 0.2..0.8 of [totalPx].
 */
internal class SplitDragHandler(
    private val totalPx: Int,
    private val splitFraction: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only drag.y counts. With totalPx 1000, a 50 px drag adds 0.05, so 0.5 becomes 0.55; the
        // result is clamped to 0.2..0.8.
        detectDragGestures { _, drag ->
            splitFraction.floatValue = (splitFraction.floatValue + drag.y / totalPx).coerceIn(0.2f, 0.8f)
        }
    }
}
