/*
 * Runs when a confirm button is pressed: it hides the dialog, applies the looked-up result through
 * the view model, shows any returned value as a toast and counts the action.
 */
package com.garrito.momdyn.ui.component

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class ConfirmAction (private val openDialog: MutableState<Boolean>, private val action: String, private val component: Component, private val context: Context) : () -> Unit {

    override fun invoke() {
        openDialog.value = false
        // The key joins the action and the component name with one space, so "Delete" and "Task"
        // give "Delete Task".
        val result = RESULT_MAP[action + " " + component.component]
        val resultValue = component.valueMap(component.textMap)
        if (result != null) {
            component.mainViewModel.applyAction(result, resultValue)?.let {
                Toast.makeText(context, it.toString(), Toast.LENGTH_LONG).show()
            }
        }
        // The action is counted even when no result matched the key.
        component.mainViewModel.incrementActions()
    }
}

/**
 * The Confirm button's click: closes the dialog and applies the action, see [ConfirmAction].
 */
fun confirmClick(openDialog: MutableState<Boolean>, action: String, component: Component, context: Context): () -> Unit =
    ConfirmAction(openDialog, action, component, context)
