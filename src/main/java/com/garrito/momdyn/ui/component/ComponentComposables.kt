/*
 * Preview entry points that build a fresh MainViewModel and render a Component's menu and its
 * alert dialog with fixed sample arguments.
 */
package com.garrito.momdyn.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview

import com.garrito.momdyn.MainViewModel

/**
 * Preview the [Component].
 */
@Preview
@Composable
fun PreviewComponent() {
    val model = MainViewModel()
    Component(component = "Parameter", model).Menu()
}

/**
 * Preview an alert dialog.
 */
@Preview
@Composable
fun PreviewAlert() {
    val model = MainViewModel()
    // remember keeps the dialog's open flag across recompositions, starting as open.
    val state = remember { mutableStateOf(true) }
    Component(component = "Parameter", model).Alert(action = "New", openDialog = state)
}
