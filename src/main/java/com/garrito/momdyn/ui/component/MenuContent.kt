/*
 * Builds a component's menu as a padded column with three parts: an accessibility description
 * naming the component, a heading with the component name in its theme's secondary color, and a
 * row of four action buttons. menuContent wraps it in a composable lambda so that it can be passed
 * around as content.
 */
package com.garrito.momdyn.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

class MenuContent (private val componentDescription: String, private val component: Component) {

    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .semantics(false, MenuDescription(componentDescription, component)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The heading shows the component name as it stands, not the description template.
            Text(text = component.component, color = component.themeColors().secondary, style = MaterialTheme.typography.h5)
            Row(
                modifier = Modifier.padding(0.dp, 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // render row of buttons
                val actions = listOf("New", "Delete", "Edit", "Help")
                // Buttons appear in list order, and each one is followed by a 4 dp spacer,
                // including the last.
                actions.forEach {
                    component.ActionButton(it)
                    Spacer(modifier = Modifier.padding(4.dp))
                }
            }

        }
    }
}

/**
 * The component's menu as the content of its theme: name, then the row of action buttons.
 */
fun menuContent(componentDescription: String, component: Component): @Composable () -> Unit =
    { MenuContent(componentDescription, component).Content() }
