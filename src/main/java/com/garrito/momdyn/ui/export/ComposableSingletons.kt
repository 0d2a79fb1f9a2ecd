/*
 * Keeps one shared RowScope content lambda that draws the text "Export Now", built once.
 */
package com.garrito.momdyn.ui.export

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
  @JvmField
  val exportNowButtonContent: @Composable RowScope.() -> Unit = { Text("Export Now") }
}
