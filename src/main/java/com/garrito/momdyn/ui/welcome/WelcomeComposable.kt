package com.garrito.momdyn.ui.welcome

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.garrito.momdyn.MainViewModel

@Preview
@Composable
fun PreviewWelcome() {
    // Builds the view models directly, since a preview has no activity to scope them to.
    WelcomeComposable(MainViewModel(), WelcomeViewModel()).Screen()
}
