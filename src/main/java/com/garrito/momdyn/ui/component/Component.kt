/*
 * Builds the Compose interface for one kind of mechanism component, named by the `component`
 * string, on top of the input widgets inherited from InputComposables. An action button opens a
 * dialog for its action. The dialog lays out a title, the inputs and the Cancel and Confirm
 * buttons, but shows a toast instead while the view model reports a load in progress. Inputs fills
 * the inherited textMap with one text state per signature parameter, plus a selection entry for
 * Edit and Delete, and picks a dropdown or a text field for each key. Help shows the component's
 * docstring instead, parsed line by line. valueMap then reads textMap back, keeping only the
 * fields that were filled in and differ from the defaults.
 */
package com.garrito.momdyn.ui.component

import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import com.garrito.momdyn.MainViewModel
import com.garrito.momdyn.R
import com.garrito.momdyn.ui.InputComposables

/**
 * The component name is a mutable property, and every lookup in the view model (signature, names,
 * doc) uses its current value.
 */
class Component(
    var component: String, mainViewModel: MainViewModel) : InputComposables(mainViewModel) {


    @Composable
    fun Menu() {
        // Read here because stringResource can only be called during composition; the resolved
        // text is then handed to menuContent.
        val componentDescription = stringResource(R.string.component_description)
        MaterialTheme(
            colors = themeColors(),
            content = menuContent(componentDescription, this)
        )
    }

    @Composable
    fun ActionButton(action: String) {
        // Remembered per button, so each action button opens its own dialog; the click only sets
        // this flag.
        val openDialog = remember { mutableStateOf(false) }
        // An unknown action falls back to the Info icon with the New label, so any string still
        // yields a button.
        val (actionIcon, actionName) = when (action) {
            "New" -> {
                Icons.Rounded.Add to stringResource(R.string.component_new_description)
            }
            "Edit" -> {
                Icons.Rounded.Edit to stringResource(R.string.component_edit_description)
            }
            "Help" -> {
                Icons.Outlined.Info to stringResource(R.string.component_help_description)
            }
            "Delete" -> {
                Icons.Outlined.Delete to stringResource(R.string.component_delete_description)
            }
            else -> Icons.Outlined.Info to stringResource(R.string.component_new_description)

        }
        Button(
            onClick = actionButtonClick(openDialog),
            shape = buttonShape,
            colors = ButtonDefaults.buttonColors(
                backgroundColor = themeColors().surface
            ),
            content = actionButtonContent(actionIcon to actionName, this@Component)
        )
        // The dialog is composed only while the flag is true; Alert and the dismiss handler write
        // false to close it.
        if (openDialog.value) {
            Alert(action, openDialog)
        }
    }

    @Composable
    fun Alert(action: String, openDialog: MutableState<Boolean>) {
        // While a mechanism is loading, only a toast is shown and the dialog is closed again.
        if (mainViewModel.loadInProgress) {
            val context = LocalContext.current
            Toast.makeText(context, "Wait for mechanism to be loaded", Toast.LENGTH_LONG).show()
            // Setting the flag back removes Alert from the next composition, so the toast appears
            // once per click and the user has to click again after loading.
            openDialog.value = false
            return
        }
        Dialog(
            onDismissRequest = alertDismiss(openDialog)
        ) {
            // The height cap of 480dp bounds the title, the 320dp inputs area and the buttons;
            // animateContentSize animates any change in the content height.
            ConstraintLayout(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(themeColors().surface)

                    .requiredHeightIn(max = 480.dp)
                    .animateContentSize()
                    .padding(horizontal = 12.dp),
                content =
                    constraintContent(this@Component, action, openDialog)
            )
        }
    }

    @Composable
    fun Inputs(
        action: String,
        modifier: () -> Modifier) {

        // For joint components these keys are coordinates typed as numbers instead of picked from
        // a dropdown (see keyIsPosition below).
        val coordinateParametersWithDefaults = arrayOf(
            "x",
            "y",
            "z",
            "first_angle",
            "second_angle",
            "third_angle"
        )

        // Frame components are searched under Body, and other components pass null. The result
        // maps each parameter name to its default value, which may be null.
        val componentSignature = mainViewModel.getComponentSignature(
            component,
            componentsToSearch = if (component.lowercase().contains("frame")) "Body" else null
        )
        // textMap is rebuilt on every composition, but its states come from remember, so typed
        // text survives recomposition. remember ties each state to its call position, so the
        // number and order of keys must stay the same between compositions for a field to keep its
        // own text.
        textMap = mutableMapOf()
        // This entry is inserted before the signature keys, and mutableMapOf keeps insertion
        // order, so the selection dropdown is drawn first.
        if (action in arrayOf("Edit", "Delete")) {
            textMap[
                    "Select $component"
            ] = remember { mutableStateOf(TextFieldValue("")) }
        }
        for ((key, parameterValue) in componentSignature) {
            // A null default starts as an empty field; a default of 1.0 starts as "1.0".
            textMap[key] = remember { mutableStateOf(TextFieldValue(parameterValue?.toString() ?: "")) }
        }
        Column(
            modifier = modifier()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // For Help, textMap is still built above, but only the docstring is shown.
            if (action == "Help") {
                HelpContent()
            } else
                for (key in textMap.keys) {
                    val keyIsPosition =
                        key in coordinateParametersWithDefaults && component in JOINTS
                    val forceOrMoment = key in arrayOf(
                        "x",
                        "y",
                        "z"
                    ) && (component.contains("Force") || component.contains("Moment"))
                    // Worked case: for key "x" on a joint, keyIsPosition is true, so a
                    // BASIC_DROPDOWNS key becomes a numeric field. For "x" on a component whose
                    // name contains Force, the key becomes a text field. Otherwise the key stays a
                    // dropdown.
                    val matchSpecificInput =
                        !(keyIsPosition || forceOrMoment)

                    Spacer(modifier = Modifier.height(8.dp))
                    // Branches are tried top to bottom, so a STATIC_DROPDOWNS key wins over every
                    // other set, and a Select key wins over the basic, select and numeric sets.
                    when {
                        key in STATIC_DROPDOWNS.keys -> {
                            STATIC_DROPDOWNS[key]?.let { Dropdown(key, it) }
                        }
                        // Frame and Point pass 1 to getNames, and every other component passes 0.
                        key.contains("Select") ->
                            Dropdown(
                                key,
                                mainViewModel.getNames(
                                    component,
                                    if (component in arrayOf(
                                            "Frame",
                                            "Point"
                                        )
                                    ) 1 else 0
                                )
                            )


                        key in BASIC_DROPDOWNS && matchSpecificInput ->
                            Dropdown(key, dropdownItems(key))
                        key in BASIC_DROPDOWNS && keyIsPosition ->
                            InputText(
                                key,
                                keyNumeric
                            )
                        key in BASIC_DROPDOWNS && forceOrMoment ->
                            InputText(
                                key,
                                keyText
                            )

                        key in SELECT_DROPDOWNS ->
                            Dropdown(key, mainViewModel.getNames(component))
                        key in NUMERIC_FIELDS ->
                            InputText(
                                key,
                                keyNumeric
                            )
                        else -> InputText(
                            key,
                            keyText
                        )

                    }
                }
        }
    }

    @Composable
    private fun HelpContent() {
        // mechanism and the doc lookup are nullable; if either is missing, calling toString on
        // null gives the text "null", which is shown as one body line.
        val doc = mainViewModel.mechanism?.get("doc")
        val content = doc?.callAttr("get", component).toString()
        val docString = content.lines()
        // Lines are walked with their index so that a :param line without an inline type can read
        // the :type line after it.
        for (piece in docString.withIndex()) {
            when {

                //new line
                piece.value.isBlank() -> {}

                // :type and :return lines are hidden; type text reaches the screen only through
                // the :param branch.
                piece.value.take(5) == ":type" -> {}
                piece.value.take(7) == ":return" -> {}

                // A line starting with ** becomes an h6 heading with every ** removed.
                piece.value.take(2) == "**" -> {
                    val value = piece.value.replace("**", "")
                    Text(
                        text = value,
                        modifier = Modifier.padding(top = 12.dp),
                        color = themeColors().onBackground,
                        style = MaterialTheme.typography.h6
                    )
                }

                piece.value.take(6) == ":param" -> {
                    // Splits on ":param " and then ":". For example, ":param float mass: the mass"
                    // gives ["", "float mass", " the mass"], so value[1] holds the type and the
                    // name, and value[2] holds the description.
                    val value = piece.value.split(":param ", ":")
                    val param = value[1].split(" ")
                    // With two words, the second word is the name ("mass"). With one word, that
                    // word is the name. With any other count, name and type are left empty.
                    val name =
                        when (param.size) {
                            2 -> param[1]
                            1 -> value[1]
                            else -> ""
                        }
                    // without an inline type, the type is taken from the following ":type" line
                    val data =
                        when (param.size) {
                            2 -> "(${param[0]}) \n"
                            // For ":param mass: the mass" followed by ":type mass: float", the
                            // next line becomes "mass: float", then "mass float", then "float",
                            // and is shown as "(float)".
                            1 -> "(${
                                docString[piece.index + 1].replace(":type ", "")
                                    .replace(":", "")
                                    .replace(
                                        "$name ",
                                        ""
                                    )
                            }) \n"
                            else -> ""

                        }
                    // The line is drawn as the bold name, then the italic type in brackets ending
                    // in a line break, then the description in the plain style.
                    val composeValue = buildAnnotatedString {
                        withStyle(
                            style = SpanStyle(
                                color = themeColors().onSurface,
                                fontWeight = FontWeight.Bold
                            ),
                        ) {
                            append("$name ")
                        }
                        withStyle(
                            style = SpanStyle(
                                color = themeColors().onSurface,
                                fontStyle = FontStyle.Italic
                            ),
                        ) {
                            append(data)
                        }
                        append(value[2])
                    }
                    Text(
                        text = composeValue,
                        modifier = Modifier.padding(top = 8.dp),
                        color = themeColors().onSurface,
                        style = MaterialTheme.typography.body1
                    )
                }
                else -> {
                    // Any other line is body text, also with ** removed.
                    val value = piece.value.replace("**", "")
                    Text(
                        text = value,
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = themeColors().onSurface,
                        style = MaterialTheme.typography.body1
                    )
                }
            }

        }
    }

    /**
     * Supplies the options for a BASIC_DROPDOWNS key. Frame and point keys list every frame or
     * point, vector_key lists the vectors, color uses bodyColors, and equates_to is looked up
     * under its own key.
     */
    private fun dropdownItems(key: String) = when {
        key in arrayOf(
            "frame_key",
            "ref_frame_key",
            "loaded_frame_key",
            "first_frame_key",
            "second_frame_key"
        ) -> {
            mainViewModel.getNames("all_frames")
        }
        key in arrayOf(
            "point_key",
            "ref_point_key",
            "start_point",
            "end_point"
        ) -> {
            mainViewModel.getNames("all_points")
        }
        key in arrayOf(
            "x",
            "y",
            "z",
            "first_angle",
            "second_angle",
            "third_angle"
        ) -> {
            // Coordinate keys reach this branch only when neither the joint rule nor the
            // force/moment rule applies, so they are picked from the existing symbols.
            mainViewModel.getNames("Symbol")
        }
        key == "vector_key" -> {
            mainViewModel.getNames("Vector")
        }
        key == "color" -> {
            bodyColors
        }
        key in arrayOf("equates_to") -> {
            mainViewModel.getNames(key)
        }
        else -> arrayOf("I", "Am", "Basic")
    }

    @Composable
    fun Confirm(openDialog: MutableState<Boolean>, action: String) {

        // The secondary colour sets Confirm apart from the surface-coloured action buttons.
        val confirmColors =
            ButtonDefaults.buttonColors(
                backgroundColor = themeColors().secondary
            )
        // Read during composition because the click handler runs outside it, where LocalContext
        // cannot be read.
        val context = LocalContext.current
        Button(
            onClick = confirmClick(openDialog, action, this@Component, context),
            modifier = Modifier.width(128.dp),
            shape = buttonShape,
            colors = confirmColors,
            content = confirmContent()
        )


    }

    /**
     * Turns textMap into the values to submit, comparing each field with the defaults of the
     * selected item.
     */
    internal fun valueMap(
        textMap: MutableMap<String, MutableState<TextFieldValue>>
    ): Map<String, Any> {
        // This entry exists only for Edit and Delete; otherwise it is null and no item name is
        // passed when fetching the defaults.
        val bodyToSearch = textMap[
                "Select $component"
        ]?.value?.text
        val defaults = mainViewModel.getComponentSignature(
            component,
            bodyName = bodyToSearch,
            componentsToSearch = if (component.lowercase().contains("frame")) "body" else null
        )
        // only entries that are filled in and differ from the defaults are kept
        val valueMap = textMap.mapValues {
            val value = it.value.value.text
            // A key that is missing from the defaults, or whose default is null, is compared
            // against the text "null".
            val default = defaults[it.key].toString()
            // Example: for a numeric field mass with default "1.0", typing "2" keeps 2.0f, while
            // leaving "1.0" or clearing the field drops the entry.
            if (value != "" && value != default) {
                // Vector fields stay text even when their key is in NUMERIC_FIELDS. Unparsable
                // numeric text becomes 0.0f, and other text has every "(t)" removed, so "q1(t)"
                // becomes "q1".
                val isVectorField = component == "Vector"
                if (
                    it.key in NUMERIC_FIELDS && !isVectorField
                )
                    (it.value.value.text.toFloatOrNull() ?: 0.0f)
                else
                    (it.value.value.text.replace("(t)", ""))
            } else null
        }.entries.mapNotNull { (key, value) -> if (value == null) null else key to value }.toMap()
        // Null entries were filtered out, so each remaining value is a Float or a String.
        return valueMap
    }

}

/** Opens the component's dialog. */
fun actionButtonClick(openDialog: MutableState<Boolean>): () -> Unit = { openDialog.value = true }

/** The action's icon and label on its button. */
fun actionButtonContent(iconAndName: Pair<ImageVector, String>, component: Component): @Composable RowScope.() -> Unit = {
    Icon(iconAndName.first, contentDescription = null, tint = component.themeColors().primary)
    Spacer(modifier = Modifier.width(4.dp))
    Text(iconAndName.second, color = component.themeColors().onSurface)
}

/** Closes the component's dialog. */
fun alertDismiss(openDialog: MutableState<Boolean>): () -> Unit = { openDialog.value = false }

/** The Confirm button's label. */
fun confirmContent(): @Composable RowScope.() -> Unit = { Text("Confirm") }

/**
 * The dialog's body: the title on top, Cancel and Confirm at the bottom, and the inputs between,
 * scrolling when they outgrow the dialog.
 */
fun constraintContent(component: Component, action: String, openDialog: MutableState<Boolean>): @Composable ConstraintLayoutScope.() -> Unit = {
    val (title, inputs, buttons) = createRefs()
    Text(
        text = "$action ${component.component}",
        modifier = Modifier.constrainAs(title) { top.linkTo(parent.top, 16.dp); start.linkTo(parent.start, 8.dp) },
        color = component.themeColors().primary,
        style = MaterialTheme.typography.h5
    )
    component.Inputs(action) {
        // Passed as a lambda so that Inputs builds the modifier itself, while constrainAs and the
        // refs come from the ConstraintLayoutScope this lambda captures.
        Modifier.constrainAs(inputs) {
            top.linkTo(title.bottom, 8.dp)
            start.linkTo(parent.start)
            // A preferred 320dp lets the layout shrink the inputs when the 480dp dialog cap leaves
            // less room; the Column inside then scrolls.
            height = Dimension.preferredValue(320.dp)
        }
    }
    Row(modifier = Modifier.constrainAs(buttons) { top.linkTo(inputs.bottom, 8.dp); end.linkTo(parent.end, 8.dp) }) {
        // Cancel comes before Confirm, in a row aligned to the end of the dialog below the inputs.
        component.Dismiss(openDialog)
        Spacer(modifier = Modifier.width(8.dp))
        component.Confirm(openDialog, action)
    }
}
