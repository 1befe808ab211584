package com.obvinor.ui

import androidx.compose.runtime.MutableState

// Collapses an expanded highlight row.
internal suspend fun collapseHighlightRow(expanded: MutableState<Boolean>) {
    // Setting the state recomposes every reader of expanded. No suspension point occurs here.
    expanded.value = false
}
