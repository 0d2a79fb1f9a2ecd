/*
 * Renders the report tabs with new MainViewModel and ReportViewModel instances, opting into
 * accompanist's experimental pager API.
 */
package com.garrito.momdyn.ui.report

import androidx.compose.runtime.Composable

import com.garrito.momdyn.MainViewModel
import com.google.accompanist.pager.ExperimentalPagerApi

@OptIn(ExperimentalPagerApi::class)
@Composable
fun PreviewReport() {
  ReportComposables(MainViewModel(), ReportViewModel()).Tabs()
}
