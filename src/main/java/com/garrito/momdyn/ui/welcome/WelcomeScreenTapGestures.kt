/*
 * Collapses the bottom sheet after a tap on the Welcome screen, but only if the sheet is expanded.
 */
package com.garrito.momdyn.ui.welcome

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun PointerInputScope.WelcomeScreenTapGestures(
    coroutineScope: CoroutineScope,
    composable: WelcomeComposable
) = detectTapGestures(
    onTap = {
        coroutineScope.launch {
            // collapse() suspends, so it runs in the launched coroutine and not directly in the
            // tap callback.
            if (composable.bottomSheetScaffoldState.value.bottomSheetState.isExpanded) {
                composable.bottomSheetScaffoldState.value.bottomSheetState.collapse()
            }
        }
    })
