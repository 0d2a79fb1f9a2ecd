/*
 * Builds reusable Compose form widgets that edit named values held in textMap, a map from key to
 * observable TextFieldValue state that must be assigned before any widget reads it. Dropdown shows
 * a key's current value and opens a dialog when tapped. For "color" the dialog holds ColorMenu;
 * for other keys it holds DropdownGrid, where a card click writes the chosen item into the shared
 * state and closes the dialog shortly after. For keys containing "Select", the click also asks the
 * view model for values, which it copies into other textMap entries. InputText edits one entry
 * directly, Dismiss closes a dialog or collapses a bottom sheet, and every widget takes its colors
 * from themeColors.
 */
package com.garrito.momdyn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Colors
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garrito.momdyn.MainViewModel
import com.garrito.momdyn.R
import com.garrito.momdyn.ui.component.ColorMenu

import java.util.Timer

import kotlin.concurrent.schedule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Groups the widgets around one view model and one shared textMap, so a lookup started in one
 * widget can update the text shown by the others.
 */
open class InputComposables(var mainViewModel: MainViewModel) {
    /**
     * Reading this before assignment throws UninitializedPropertyAccessException. Keys absent from
     * the map are skipped: InputText draws nothing and lookups ignore them.
     */
    lateinit var textMap: MutableMap<String, MutableState<TextFieldValue>>
    /**
     * Passing this to InputText turns on its numeric filter, because only KeyboardType.Number is
     * checked there.
     */
    val keyNumeric = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number)
    val keyText = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Text)
    /**
     * Shared by Dismiss so that its buttons get 24 dp rounded corners.
     */
    val buttonShape = RoundedCornerShape(24.dp)

    /**
     * Modifier order matters: the background is painted first and the gray 1 dp border is drawn
     * over it, then the box fills the available width.
     */
    @Composable
    fun dropBoxModifier(): Modifier {
        return Modifier
            .wrapContentSize(Alignment.TopStart)
            .background(color = themeColors().background)
            .border(border = BorderStroke(1.dp, Color.Gray))
            .fillMaxWidth()
    }

    /**
     * Read-only display of a small dimmed label above the value. Taps are handled by the caller's
     * Box, not here.
     */
    @Composable
    fun DropBox(
        key: String,
        value: String,
    ) {

        Column {
            // The displayed property name
            // takes a little dimmed (low contrast) appearance
            CompositionLocalProvider(
                LocalContentAlpha provides ContentAlpha.medium
            ) {
                Text(
                    text = key,
                    modifier = Modifier.padding(
                        start = 16.dp, top = 8.dp,
                        end = 16.dp
                    ),
                    color = themeColors().onBackground,
                    fontSize = 12.sp
                )
            }

            // The currently selected property value
            Text(
                text = value,
                modifier = Modifier.padding(
                    start = 16.dp, top = 2.dp,
                    end = 16.dp, bottom = 10.dp
                ),
                color = themeColors().onBackground,
            )
        }

    }

    /**
     * Dropdown passes in its own remembered selectedIndex and expanded states and the textMap
     * entry, so the selection, the open dialog and the shown value all read the same state.
     */
    @Composable
    fun DropdownGrid(
        key: String,
        selectedValue: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue("")),
        dropDownItems: Array<String> = arrayOf("", "A", "B", "C"),
        selectedIndex: MutableState<Int> = mutableStateOf(0),
        expanded: MutableState<Boolean> = mutableStateOf(true),
    ) {
        // Lookups run in this composition-bound scope, so any lookup still running is cancelled
        // when the grid leaves the composition.
        val coroutineScope = rememberCoroutineScope()


        // Columns are as many as fit at a minimum of 112 dp each. For example, 344 dp of usable
        // width gives 3 columns, because 344 / 112 ≈ 3.07.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 112.dp),
            contentPadding = PaddingValues(8.dp),

            ) {
            items(dropDownItems.size) { index ->
                val modifier = Modifier
                    .padding(4.dp)
                    .clickable {
                        // This is set before the coroutine is launched because the lookup below
                        // reads selectedIndex.value, not index.
                        selectedIndex.value = index
                        // Writing the textMap entry makes Dropdown's DropBox show the new value as
                        // soon as it recomposes.
                        selectedValue.value = TextFieldValue(dropDownItems[index])
                        // The dialog closes 150 ms after the click, from the timer's thread, so
                        // the newly highlighted card is seen briefly first. Each click starts a
                        // new Timer, whose thread ends after closing the dialog.
                        val timer = Timer()
                        timer.schedule(
                            delay = 150,
                            action = {
                                expanded.value = false
                                timer.cancel()
                            })

                        // Only keys containing "Select" trigger a lookup. For example, "Select X"
                        // looks up "X" with the chosen item, which the click has already stored in
                        // selectedIndex.
                        coroutineScope.launch(Dispatchers.IO) {
                            if (key.contains("Select")) {
                                // Each returned entry is written to the textMap field with the
                                // same key. A null value becomes an empty string, and other values
                                // become their toString text.
                                mainViewModel.getComponentSignature(
                                    key.replace("Select ", ""),
                                    dropDownItems[selectedIndex.value]
                                ).forEach {
                                    textMap[it.key]?.value = TextFieldValue((it.value ?: "").toString())
                                }
                            }
                        }
                    }

                // The selected card gets the primary color, no elevation and black-weight text.
                // Every other card uses the surface color and 8 dp elevation.
                Card(
                    modifier = modifier,
                    backgroundColor = if (selectedIndex.value != index) themeColors().surface else themeColors().primary,
                    elevation = if (selectedIndex.value != index) 8.dp else 0.dp
                ) {
                    Text(
                        dropDownItems[index],
                        modifier = Modifier.padding(8.dp),
                        fontWeight = if (selectedIndex.value != index) FontWeight.Normal else FontWeight.Black,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }

    /**
     * Shows the key's current value in a bordered box. While expanded is true, it shows a dialog
     * for choosing a new value.
     */
    @Composable
    fun Dropdown(
        key: String,
        dropDownItems: Array<String> = arrayOf("", "A", "B", "C"),
    ) {
        // Starts closed and opens only when the box is tapped.
        val expanded = remember { mutableStateOf(false) } // initial value
        // Computed once per composition entry from the current text. Text not found among
        // dropDownItems, or a missing key, gives -1, so no card is highlighted until one is
        // clicked.
        val selectedIndex = remember {
            mutableStateOf(
                dropDownItems.indexOf(textMap[key]?.value?.text ?: 0)
            )
        }

        // The whole box is the tap target.
        Box(
            modifier = dropBoxModifier().clickable { expanded.value = true }
        ) {
            // A key with no textMap entry shows an empty value.
            val valueOfKey = textMap[key]?.value?.text ?: ""
            DropBox(key = key, value = valueOfKey)

            if (expanded.value) {
                // The color key uses ColorMenu and no title. ColorMenu receives the entry and the
                // expanded state, so it can set the value and close the dialog.
                if (key == "color") {
                    AlertDialog(
                        onDismissRequest = { expanded.value = false },
                        buttons = { },
                        title = { },
                        text = { textMap[key]?.let { ColorMenu(it, expanded) } }
                    )
                } else {
                    // Tapping outside the dialog closes it without changing the selection.
                    AlertDialog(
                        onDismissRequest = { expanded.value = false },
                        buttons = { },
                        title = { Text(key, style = MaterialTheme.typography.h6) },
                        text = {
                            textMap[key]?.let {
                                DropdownGrid(
                                    key,
                                    it,
                                    dropDownItems,
                                    selectedIndex,
                                    expanded
                                )
                            }
                        }
                    )
                }
            }
        }
    }

    // The TextField itself is a stateless composable
    // who receives a state and updates it
    // using the onValueChange() listener.
    @Composable
    fun InputText(key: String, keyboardOptions: KeyboardOptions) {

        // The field uses the same background and onBackground pair as DropBox, so both kinds of
        // input look alike.
        val outlineTextBox = themeColors().background
        val outlineTextBoxFont = themeColors().onBackground
        val colors = TextFieldDefaults.textFieldColors(
            textColor = outlineTextBoxFont,
            backgroundColor = outlineTextBox
        )
        // Only model_description keeps the default IME action. All other keys show Done, which
        // hides the keyboard through onDone below.
        val imeAction =
            if (key == "model_description") ImeAction.Default else ImeAction.Done
        // This can be null when no software keyboard controller is available, hence the safe call
        // in onDone.
        val keyboardController = LocalSoftwareKeyboardController.current
        val modifier = Modifier
            .fillMaxWidth()
            .border(border = BorderStroke(1.dp, Color.Gray))

        // A key without a textMap entry draws no field at all.
        textMap[key]?.let { mutableState ->
            TextField(
                value = mutableState.value,
                onValueChange = {
                    if (keyboardOptions.keyboardType == KeyboardType.Number) {
                        // Only accept numbers, a lone minus sign or an empty field
                        if ((it.text.toDoubleOrNull() != null || it.text == "-") || it.text.isEmpty()) {
                            // Input that fails the test is dropped and the field keeps its
                            // previous text. For example, "12.5" and "-" are kept, but "12a" is
                            // rejected.
                            mutableState.value = it
                        }
                    } else {
                        // Text keyboards accept every edit unchanged.
                        mutableState.value = it
                    }
                },
                label = { Text(key) },
                keyboardOptions = keyboardOptions.copy(imeAction = imeAction),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                    }
                ),
                modifier = modifier,
                colors = colors
            )
        }
    }

    /**
     * Either argument may be null, and each action runs only for the arguments that are given, so
     * one button can close a dialog, a bottom sheet or both.
     */
    @Composable
    fun Dismiss(
        openDialog: MutableState<Boolean>? = null,
        bottomSheetScaffoldState: MutableState<BottomSheetScaffoldState>? = null
    ) {

        // Surface background with onSurface text at the label keeps the button readable in both
        // themes.
        val colors = ButtonDefaults.buttonColors(backgroundColor = themeColors().surface)
        // collapse() is a suspend function, so it has to run in a coroutine. This scope is tied to
        // the button's composition.
        val coroutineScope = rememberCoroutineScope()

        Button(
            onClick = {
                openDialog?.let { openDialog.value = false }
                bottomSheetScaffoldState?.let {
                    coroutineScope.launch {
                        // Offloading the collapsing to a new coroutine
                        bottomSheetScaffoldState.value.bottomSheetState.collapse()
                    }
                }
            },
            modifier = Modifier.width(128.dp),
            shape = buttonShape,
            colors = colors
        ) {
            Text(
                "Cancel",
                color = themeColors().onSurface
            )
        }
    }

    /**
     * Picks the palette from the system dark-mode setting each time it is called. Colors not set
     * here, such as background and onBackground, keep the Material defaults for the chosen mode.
     */
    @Composable
    fun themeColors(): Colors {
        // The dark palette uses the lighter 200 tones for primary and secondary and gray_900 for
        // surfaces.
        return if (isSystemInDarkTheme()) {
            darkColors(
                primary = colorResource(id = R.color.pink_200),
                primaryVariant = colorResource(id = R.color.pink_500),
                secondary = colorResource(id = R.color.green_200),
                secondaryVariant = colorResource(id = R.color.green_500),
                surface = colorResource(id = R.color.gray_900)
            )
        } else {
            // The light palette uses the 500 tones for primary and secondary, the 700 tones for
            // the variants and gray_50 for surfaces.
            lightColors(
                primary = colorResource(id = R.color.pink_500),
                primaryVariant = colorResource(id = R.color.pink_700),
                secondary = colorResource(id = R.color.green_500),
                secondaryVariant = colorResource(id = R.color.green_700),
                surface = colorResource(id = R.color.gray_50)
            )
        }
    }

}
