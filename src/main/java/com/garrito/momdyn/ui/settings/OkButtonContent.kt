package com.garrito.momdyn.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

// Label shown inside the confirmation button
internal val okButtonContent: @Composable RowScope.() -> Unit = {
    Text("Ok")
}
