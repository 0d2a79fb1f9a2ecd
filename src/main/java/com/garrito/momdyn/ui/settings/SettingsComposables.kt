/*
 * Builds the form for creating a new model, shown either in a dialog or inside a bottom sheet.
 * Inputs creates one remembered text state per setting and stores it in the inherited textMap.
 * Confirm later turns that map into a MechanismSettings. Confirm then asks the view model for a
 * fresh mechanism, applies the settings to it in the callback, shows a toast and closes whichever
 * container was passed in. Inputs must have been composed before Confirm is clicked, because the
 * click reads textMap.
 */
package com.garrito.momdyn.ui.settings

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garrito.momdyn.MainActivity
import com.garrito.momdyn.MainViewModel
import com.garrito.momdyn.ui.InputComposables
import com.garrito.momdyn.ui.component.NUMERIC_FIELDS
import com.garrito.momdyn.ui.component.STATIC_DROPDOWNS
import kotlinx.coroutines.launch
import androidx.compose.ui.tooling.preview.Preview

/**
 * settings supplies the initial text of every field and is replaced by the parsed result when
 * Create is clicked.
 */
class SettingsComposables(mainViewModel: MainViewModel, var settings: MechanismSettings = MechanismSettings()): InputComposables(mainViewModel){

    @Composable
    fun Dialog(openDialog: MutableState<Boolean>){
        MaterialTheme(colors = themeColors()) {
            // With dismissOnClickOutside off, tapping outside the dialog does not close it. Other
            // dismiss requests, and a successful Create, clear openDialog.
            Dialog(
                onDismissRequest = {openDialog.value = false},
                DialogProperties(dismissOnClickOutside = false)
            ) {
                // No bottom sheet state is passed here, so a successful Create only closes the
                // dialog.
                Content(openDialog)
            }
        }
    }
    @Composable
    fun CreateHeader(){
        Text(text = "Create", color = themeColors().primary, style = MaterialTheme.typography.h5)
        Text(text = "Specify Settings", color = themeColors().primaryVariant, style = MaterialTheme.typography.body1)
    }

    /**
     * Callers pass either openDialog or bottomSheetScaffoldState; the buttons close only the one
     * that is non-null.
     */
    @Composable
    fun Content(openDialog: MutableState<Boolean>? = null, bottomSheetScaffoldState: MutableState<BottomSheetScaffoldState>? = null){
        Column(modifier = Modifier
            .background(themeColors().surface)
            .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            CreateHeader()
            Inputs()
            BottomButtons(openDialog, bottomSheetScaffoldState)
        }
    }

    @Composable
    fun Inputs(asForm: String = "bottomSheet"){
        // The map is rebuilt on every composition. remember returns the same state objects each
        // time, so typed text survives recompositions.
        textMap = mutableMapOf()
        val localConfig = LocalConfiguration.current
        val screenHeight =  localConfig.screenHeightDp.dp
        // In a bottom sheet the list is capped at the screen height minus 440dp (an 800dp screen
        // gives 360dp) and scrolls beyond that.
        val heightModifier = when(asForm){
            "bottomSheet" -> Modifier.requiredHeightIn(max = screenHeight-440.dp)
            else -> Modifier.fillMaxHeight()
        }

        MaterialTheme(colors = themeColors()) {
            Column(
                modifier = heightModifier
                    .fillMaxWidth()
                    .padding(12.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                // A null gravity method or direction is shown as empty text. The parser turns an
                // empty direction back into null.
                for (field in settings.ALL_FIELDS) {
                    // get current value

                    val initValue = when (field) {
                        "model_name" -> settings.model_name
                        "model_description" -> settings.model_description
                        "gravity_method" -> settings.gravity_method ?: ""

                        "time_duration" -> settings.time_duration.toString()
                        "integration_method" -> settings.integration_method
                        "simulation_rate" -> settings.simulation_rate.toString()
                        "tol" -> settings.tol.toString()

                        "simplify_equations" -> settings.simplify_equations.toString()
                        "gravity_direction" -> settings.gravity_direction ?: ""
                        "gravity_constant" -> settings.gravity_constant.toString()
                        "approximate_size" -> settings.approximate_size.toString()
                        "playback_speed" -> settings.playback_speed.toString()
                        else -> ""
                    }
                    // initValue is used only the first time this field is composed; a later change
                    // to settings does not reset text already in the form.
                    val value = remember { mutableStateOf(TextFieldValue(initValue)) }
                    textMap[field] = value

                    Spacer(modifier = Modifier.height(8.dp))
                    // Fields listed in NUMERIC_FIELDS get the numeric keyboard, fields with a
                    // fixed option list get a dropdown, and all others get plain text input.
                    if (field in NUMERIC_FIELDS) {
                        InputText(field, keyNumeric)
                    }
                    else if (STATIC_DROPDOWNS.containsKey(field)) {
                        val options = STATIC_DROPDOWNS[field]
                        // The lookup result is nullable even after containsKey, so it is checked
                        // before use.
                        if (options != null) Dropdown(field, options)
                    }
                    else {
                        InputText(field, keyText)
                    }
                }
            }
        }
    }
    @Composable
    fun BottomButtons(openDialog: MutableState<Boolean>? = null, bottomSheetScaffoldState: MutableState<BottomSheetScaffoldState>? = null){
        Row(modifier = Modifier.padding(top = 16.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ){
            Dismiss(openDialog, bottomSheetScaffoldState)
            Spacer(modifier = Modifier.width(16.dp))
            Confirm(openDialog, bottomSheetScaffoldState)
        }
    }
    @Composable
    fun Confirm(openDialog: MutableState<Boolean>? = null, bottomSheetScaffoldState: MutableState<BottomSheetScaffoldState>? = null){
        val colors = ButtonDefaults.buttonColors(backgroundColor = themeColors().secondary)
        // collapse is a suspend function, so the click handler needs a coroutine scope tied to
        // this composition to run it.
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        Button(modifier = Modifier.width(128.dp),
            shape = buttonShape,
            colors = colors,
            onClick = {

                // validate
                var isValid = true
                try {
                    // If parsing throws, an error message is set and no mechanism is requested.
                    settings = MechanismSettings(textMap)
                }
                catch (e: Exception){
                    mainViewModel.message.value = "Failed to create a new model because ${e}"
                    e.printStackTrace()
                    isValid = false
                }

                if (isValid){
                    // The mechanism is read inside the callback, after newMechanism has supplied
                    // it, and only then are the settings applied to it.
                    mainViewModel.newMechanism{
                        val mechanism = mainViewModel.mechanism
                        if (mechanism != null) {
                            settings.applyToMechanism(mechanism)
                            println("create, applied settings ${mainViewModel.settings}")
                            (context as MainActivity).runOnUiThread{
                                Toast.makeText(context, "Created ${mainViewModel.settings.model_name}", Toast.LENGTH_SHORT).show()
                            }
                            openDialog?.let{ openDialog.value = false }
                            bottomSheetScaffoldState?.let{
                                scope.launch {
                                    bottomSheetScaffoldState.value.bottomSheetState.collapse()
                                }
                            }
                        }
                        else{
                            mainViewModel.message.value = "Failed to create a new model, received null mechanism"
                        }
                    }
                }

            }) {
            Text(text = "Create")
        }

    }

}

/**
 * Shows only the input list, backed by a fresh view model and default settings.
 */
@Suppress("ktlint:standard:function-naming")
@Preview(widthDp = 1000, heightDp = 500)
@Composable
fun PreviewSettings() {
    val model = MainViewModel()
    val settings = SettingsComposables(model)
    settings.Inputs()
}
