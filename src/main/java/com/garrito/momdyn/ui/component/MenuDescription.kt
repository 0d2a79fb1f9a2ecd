/*
 * Sets a menu's accessibility description from a template by replacing every "COMPONENT" with the
 * component name, so "Open COMPONENT" becomes "Open Task".
 */
package com.garrito.momdyn.ui.component

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

class MenuDescription (private val componentDescription: String, private val component: Component) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke (semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = componentDescription.replace("COMPONENT", component.component)
    }
}
