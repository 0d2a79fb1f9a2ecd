/*
 * Renders the export screen against a new, unshared MainViewModel instance.
 */
package com.garrito.momdyn.ui.export

import androidx.compose.runtime.Composable

import com.garrito.momdyn.MainViewModel

@Composable
fun PreviewExport() {
  ExportComposables(MainViewModel()).ExportScreen()
}
