package com.garrito.momdyn.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.garrito.momdyn.MainViewModel

@Suppress("ktlint:standard:function-naming")
@Preview(widthDp = 1000, heightDp = 500)
@Composable
fun PreviewSettings() {
    // The preview renders the inputs against a freshly built view model.
    val model = MainViewModel()
    val settings = SettingsComposables(model)
    settings.Inputs()
}
