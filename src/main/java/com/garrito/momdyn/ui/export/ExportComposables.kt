/*
 * Builds the export screen with Jetpack Compose and sends the chosen options to the view model.
 * The chosen options live in two plain class fields, the `selections` map and `oldExport`. Each
 * switch and radio button also keeps its own remembered state, which only drives redrawing.
 * Pressing Export Now passes those fields to `mainViewModel.exportModel`, bumps the action count,
 * then reveals `exportDir` through an animated panel. `themeColors` picks a dark or light palette
 * from colour resources and is used both as the theme and for individual text colours.
 */
package com.garrito.momdyn.ui.export

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Colors
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.garrito.momdyn.MainViewModel
import com.garrito.momdyn.R

class ExportComposables(
    var mainViewModel: MainViewModel
) {
    private val buttonShape = RoundedCornerShape(24.dp)
    /**
     * Shared by the body text blocks so they all get the same full width and padding.
     */
    private val textModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 8.dp)
    /**
     * Non-observable map passed whole to exportModel; its keys must match the keys given to
     * SwitchWithText, and editing it never triggers recomposition by itself. Save and Python files
     * start on, so pressing export straight away sends save=true, python=true, tabular=false,
     * plots=false for a model not yet simulated.
     */
    private val selections: MutableMap<String, Boolean> = mutableMapOf(
        "save" to true,
        "python" to true,
        "tabular" to false,
        "plots" to false
    )
    /**
     * Sent to exportModel on every export, even when the overwrite choice is not shown; the
     * default equals OverwriteOrTag's initial radio selection, so an untouched choice sends
     * "Over-Write".
     */
    var oldExport = "Over-Write"

    @Composable
    fun ExportScreen() {
        // Once set true by the button it is never reset, so later presses export again but the
        // path panel simply stays shown.
        val pathVisible = remember { mutableStateOf(false) }
        MaterialTheme(
            colors = themeColors()
        ) {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    text = "The model is ready to export, and will include:",
                    modifier = textModifier,
                    color = themeColors().onBackground,
                    style = MaterialTheme.typography.body1
                )
                SwitchWithText("Save File", "save")
                SwitchWithText("Python File", "python")
                if (mainViewModel.hasBeenSimulated) {
                    // Tabular data and plots default to on only once the model has been simulated,
                    // set when the switches first show so a later recomposition keeps the user's
                    // choice. Otherwise they stay false in selections and are passed to the export
                    // that way.
                    remember { selections["tabular"] = true }
                    SwitchWithText("Tabular Data", "tabular")
                    remember { selections["plots"] = true }
                    SwitchWithText("Plot Images", "plots")
                }
                if (mainViewModel.oldExportExists) {
                    OverwriteOrTag()
                }
                Divider(
                    modifier = Modifier.padding(16.dp),
                    color = themeColors().primaryVariant,
                    thickness = 1.dp
                )
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    ExportNow(
                        onClick = {
                            pathVisible.value = true
                        }
                    )
                    AnimatedVisibility(
                        visible = pathVisible.value
                    ) {
                        ExportAppears()
                    }
                }
            }
        }
    }

    @Composable
    fun SwitchWithText(text:String, key: String){
        // Seeded from the map only on first composition; a missing key gives null, which the
        // switch shows as unchecked through the elvis fallback.
        val state = remember { mutableStateOf(selections[key]) }
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // MaterialTheme.colors here resolves to the palette supplied by the enclosing
            // MaterialTheme in ExportScreen, so the checked thumb uses that theme's primary
            // colour.
            Switch(
                checked = state.value ?: false,
                onCheckedChange = {
                    state.value = it
                    selections[key] = it
                },
                modifier = Modifier.padding(8.dp),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MaterialTheme.colors.primary
                )
            )
            Text(
                text = text,
                modifier = Modifier.padding(
                    horizontal = 16.dp,
                    vertical = 10.dp
                ),
                color = themeColors().secondary,
                style = MaterialTheme.typography.body2
            )
        }
    }

    @Composable
    fun OverwriteOrTag(){
        // Local selection for the radio buttons only; exportModel reads `oldExport`, which the
        // click handlers keep in step with it.
        val state = remember { mutableStateOf("Over-Write") }
        val options = arrayOf("Over-Write","Tag")
        Text(
            text = "There is an existing export for this model, would you prefer to:",
            modifier = textModifier,
            color = themeColors().onBackground,
            style = MaterialTheme.typography.body1
        )
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Each option gets a spacer, a radio button and a label, laid out left to right in one
            // row.
            for (option in options){
                Spacer(Modifier.width(16.dp))
                RadioButton(
                    selected = state.value == option,
                    onClick = {
                        state.value = option
                        oldExport = option
                    },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = themeColors().primary
                    )
                )
                // The label is clickable and makes the same two writes as its radio button, so
                // tapping the word selects the option too.
                Text(
                    text = option,
                    modifier = Modifier
                        .clickable {
                            state.value = option
                            oldExport = option
                        }
                        .padding(
                            horizontal = 28.dp,
                            vertical = 2.dp
                        ),
                    color = themeColors().secondary,
                    style = MaterialTheme.typography.body2
                )
            }
        }
    }

    @Composable
    fun ExportNow(onClick: () -> Unit){
        val colors = ButtonDefaults.buttonColors(
            backgroundColor = themeColors().secondary
        )
        // The export runs before onClick reveals the panel, so ExportAppears reads exportDir only
        // after exportModel has been called.
        Button(
            onClick = {
                mainViewModel.exportModel(selections, oldExport)
                mainViewModel.incrementActions()
                onClick()
            },
            modifier = Modifier
                .padding(16.dp),
            shape = buttonShape,
            colors = colors,
            content = { Text("Export Now") }
        )
    }

    @Composable
    fun ExportAppears(){
        Column() {
            // Read while composing; when it is null the column stays empty and the animated panel
            // shows nothing.
            val path = mainViewModel.exportDir
            if (path != null) {
                Text(
                    text = "Model data have been exported to:",
                    modifier = textModifier,
                    color = themeColors().onBackground,
                    style = MaterialTheme.typography.body1
                )
                Text(
                    text = path,
                    modifier = textModifier,
                    color = themeColors().secondary,
                    style = MaterialTheme.typography.body2
                )
            }
        }
    }

    @Composable
    fun themeColors(): Colors {
        return if (isSystemInDarkTheme()) {
            darkColors(
                primary = colorResource(id = R.color.pink_200),
                primaryVariant = colorResource(id = R.color.pink_500),
                secondary = colorResource(id = R.color.green_200),
                secondaryVariant = colorResource(id = R.color.green_500)
            )
        } else {
            lightColors(
                primary = colorResource(id = R.color.pink_500),
                primaryVariant = colorResource(id = R.color.pink_700),
                secondary = colorResource(id = R.color.green_500),
                secondaryVariant = colorResource(id = R.color.green_700)
            )
        }
    }
}
