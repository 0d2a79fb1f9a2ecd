/*
 * Defines a fixed palette of named colors and a grid menu for picking one of them by name. The
 * menu reads the current name from a shared TextFieldValue state and highlights the matching card.
 * On a tap it writes the chosen name back and sets the shared expanded state to false, so the
 * caller can close the menu. Card backgrounds are looked up in the palette map, and the name array
 * keeps the map's insertion order.
 */
package com.garrito.momdyn.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Colors with RGB values.
 */
val colorRgb = mapOf(
    "Red" to Color(0.957F, 0.263F, 0.212F),
    "Deep Orange" to Color(1.000F, 0.341F, 0.133F),
    "Orange" to Color(1.000F, 0.596F, 0.000F),
    "Amber" to Color(1.000F, 0.757F, 0.027F),
    "Yellow" to Color(1.000F, 0.922F, 0.231F),
    "Lime" to Color(0.804F, 0.863F, 0.224F),
    "Light Green" to Color(0.545F, 0.765F, 0.290F),
    "Green" to Color(0.298F, 0.686F, 0.314F),
    "Teal" to Color(0.000F, 0.588F, 0.533F),
    "Light Blue" to Color(0.012F, 0.663F, 0.957F),
    "Blue" to Color(0.129F, 0.588F, 0.953F),
    "Indigo" to Color(0.247F, 0.318F, 0.710F),
    "Deep Purple" to Color(0.404F, 0.227F, 0.718F),
    "Purple" to Color(0.612F, 0.153F, 0.690F),
    "Pink" to Color(0.914F, 0.118F, 0.388F),
    "Brown" to Color(0.475F, 0.333F, 0.282F),
    "Gray" to Color(0.620F, 0.620F, 0.620F),
    "Blue Gray" to Color(0.376F, 0.490F, 0.545F),
    "White" to Color(1.000F, 1.000F, 1.000F),
    "Black" to Color(0.000F, 0.000F, 0.000F)
)

/**
 * Color names in the order of [colorRgb].
 */
val bodyColors: Array<String> = colorRgb.keys.toTypedArray()

/**
 * Color menu in a grid layout.
 * @param selectedColor The initial color or the selected color.
 * @param expanded The initial expanded state or the new state.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ColorMenu(selectedColor: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue("Green")), expanded: MutableState<Boolean> = mutableStateOf(true)) {
    // indexOf gives -1 when the text is not an exact palette name, such as "green" in lower case,
    // so no card is highlighted. Because of remember, the index is read only on first composition;
    // later outside changes to selectedColor do not move the highlight.
    var selectedIndex by remember {
        mutableStateOf(bodyColors.indexOf(selectedColor.value.text))
    }
    // Adaptive columns fit as many 112dp cells as the width allows; a 360dp width minus 16dp of
    // padding leaves 344dp, which holds 3 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 112.dp),
        contentPadding = PaddingValues(8.dp)
    ) {
        // One card per palette name, so 20 cards in the order of bodyColors.
        items(bodyColors.size) { index ->
            Card(
                modifier = Modifier
                    .padding(4.dp)
                    .clickable {
                        // The local index updates the highlight at once, while the shared state
                        // hands the name to the caller.
                        selectedIndex = index
                        selectedColor.value = TextFieldValue(bodyColors[index])
                        expanded.value = false
                    },
                backgroundColor = colorRgb[bodyColors[index]] ?: Color.LightGray,
                elevation = if (selectedIndex != index) 8.dp else 0.dp,
            ) {
                // The selected card is shown flat at 0dp elevation with the heaviest font weight,
                // and every other card keeps 8dp and normal weight.
                Text(
                    text = bodyColors[index],
                    modifier = Modifier
                        .padding(8.dp),
                    color = Color.DarkGray,
                    fontWeight = if (selectedIndex != index) FontWeight.Normal else FontWeight.Black,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Preview the color menu.
 */
@Preview
@Composable
fun PreviewColorMenu() {
    // Starts with "Red" selected, and expanded keeps its default of true.
    ColorMenu(mutableStateOf(TextFieldValue("Red")))
}
