/*
 * Lays out the Welcome screen with Compose: screenContent shows the header, tips and buttons and
 * adds a tap handler, and screenSheet wraps the bottom sheet body in WelcomeScreenContent. Both
 * share one WelcomeComposable, whose section value picks the sheet's content and whose scaffold
 * state the settings content and the tap handler both use.
 */
package com.garrito.momdyn.ui.welcome

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.garrito.momdyn.ui.settings.SettingsComposables
import kotlinx.coroutines.CoroutineScope

/**
 * Each invoke reads the section value at that moment to choose the sheet body.
 */
class WelcomeScreenContent(
    private val welcomeScreenDescription: String,
    private val composable: WelcomeComposable
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .clip(RoundedCornerShape(24.dp))
                .semantics {
                    // Screen readers announce this one description for the whole rounded box.
                    contentDescription = welcomeScreenDescription
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Matching uses exact strings, so any other value, such as "Create", matches no branch
            // and leaves the box empty.
            when (composable.bottomSheetScaffoldContent.value) {
                "create" -> {
                    // A new SettingsComposables is built from the main view model each time this
                    // branch composes. It gets the scaffold state holder itself, not its current
                    // value.
                    SettingsComposables(composable.mainViewModel).Content(
                        bottomSheetScaffoldState = composable.bottomSheetScaffoldState
                    )
                }
                "import" -> {
                    composable.ImportContent()
                }
                "help" -> {
                    composable.HelpContent()
                }
                "none" -> {
                    Text("nothing to show")
                }
            }
        }
    }
}

/** The bottom sheet, showing the section that the last Welcome button picked. */
@Composable
fun ColumnScope.screenSheet(welcomeScreenDescription: String, composable: WelcomeComposable) =
    WelcomeScreenContent(welcomeScreenDescription, composable).invoke(this)

/**
 * The Welcome screen behind the sheet: the header, the tips filling the space left, and the
 * buttons. A tap on it collapses an open sheet.
 */
@Composable
fun screenContent(coroutineScope: CoroutineScope, composable: WelcomeComposable) {
    // Keyed on Unit, the tap detector starts once and keeps the coroutineScope and composable from
    // the first composition.
    Column(modifier = Modifier.fillMaxSize().pointerInput(Unit) { WelcomeScreenTapGestures(coroutineScope, composable) }) {
        composable.Header()
        Box(modifier = Modifier.weight(1f)) { composable.Tips() }
        composable.Buttons()
    }
}
