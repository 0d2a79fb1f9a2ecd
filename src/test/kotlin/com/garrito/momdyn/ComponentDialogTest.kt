/*
 * Drives the component dialogs as a user does. A drawer item opens a section, the component's menu
 * offers New, Edit, Delete or Help, and fields are filled through Compose semantics before Confirm
 * applies the change. After each confirm the test waits on the Python model itself, reading its
 * registries by key (such as "p", "joints" or "bodies_dict"). It then calls awaitReady, because
 * the pipeline rebuilds after each change. The helpers run in the order open, then type or pick,
 * then confirm, since each acts on the dialog the previous step opened.
 */
package com.garrito.momdyn

import android.widget.TextView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.chaquo.python.PyObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** New, Edit, Delete and Help through each section's component dialog, as the drawer opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ComponentDialogTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Throws if no model is loaded; every test calls awaitReady first, which waits for a non-null
     * mechanism.
     */
    private val model: PyObject get() = compose.activity.viewModel.mechanism!!

    /**
     * Keys of one registry dict in the model, as strings and in the dict's own order.
     */
    private fun names(registry: String) = model[registry]!!.asMap().keys.map { it.toString() }

    /**
     * The action is matched only inside this component's own menu, so equal labels in other
     * components' menus are not tapped. The dialog title "<action> <component>", for example "New
     * Parameter", shows that the right dialog opened.
     */
    private fun open(section: Int, component: String, action: String) {
        compose.openDrawerItem(section)
        compose.onNode(hasText(action) and hasClickAction() and
            hasAnyAncestor(hasContentDescription("Menu for the $component component"))).performClick()
        compose.onNodeWithText("$action $component").assertIsDisplayed()
    }

    private fun type(field: String, text: String) =
        compose.onNode(hasText(field) and hasSetTextAction()).performTextReplacement(text)

    /** Opens a dropdown field and picks an entry, as a tap on the field and then on the entry does. */
    private fun pick(field: String, entry: String) {
        // The field must be clickable but not editable, so a text field with the same label is
        // never matched.
        compose.onNode(hasText(field) and hasClickAction() and !hasSetTextAction()).performClick()
        // Nodes with editable text are excluded, so a field that already shows the same text as
        // the entry is not tapped instead of the entry.
        compose.onNode(hasText(entry) and hasClickAction() and !SemanticsMatcher.keyIsDefined(
            androidx.compose.ui.semantics.SemanticsProperties.EditableText)).performClick()
        // The pick counts as done only when every node showing the field's label is clickable
        // again.
        awaitMain { compose.onAllNodes(hasText(field) and !hasClickAction()).fetchSemanticsNodes().isEmpty() }
    }

    private fun confirm(until: () -> Boolean) {
        // Waits on the caller's model condition first, then on awaitReady, so the next dialog
        // opens only after the rebuild that followed the change.
        compose.onNode(hasText("Confirm") and hasClickAction()).performClick()
        awaitMain { until() }
        compose.awaitReady()
    }

    @Test
    fun classicParameterIsMadeEditedAndDeleted() {
        compose.awaitReady()
        open(R.id.nav_classic, "Parameter", "New")
        type("name", "g")
        type("value", "9.81")
        confirm { "g" in names("p") }
        assertEquals("Created Parameter g", ShadowToast.getTextOfLatestToast())
        // Reads the first parameter in the registry and expects it to be g.
        assertEquals(9.81, model["p"]!!.asMap().values.first()["value"]!!.toDouble(), 1e-6)

        open(R.id.nav_classic, "Parameter", "Edit")
        pick("Select Parameter", "g")
        // Edit fills the fields from the chosen parameter. Waiting for "9.81" makes sure the old
        // value is on screen before it is replaced.
        awaitMain { compose.onAllNodes(hasText("9.81")).fetchSemanticsNodes().isNotEmpty() }
        type("value", "1.62")
        // A range within 1e-4 of 1.62 is used, because the value comes back as a double.
        confirm { model["p"]!!.asMap().values.first()["value"]!!.toDouble() in 1.6199..1.6201 }

        open(R.id.nav_classic, "Parameter", "Delete")
        pick("Select Parameter", "g")
        confirm { names("p").isEmpty() }
    }

    @Test
    fun helpShowsTheComponentsTextAndANamelessItemIsRefused() {
        compose.awaitReady()
        // Help shows the component's description text and is closed with Cancel.
        open(R.id.nav_classic, "Frame", "Help")
        compose.onNodeWithText("A reference frame turned from another by three body-fixed angles.").assertIsDisplayed()
        compose.onNode(hasText("Cancel") and hasClickAction()).performClick()

        open(R.id.nav_classic, "Point", "New")
        // Confirming with no name typed is expected to be refused by the model, and the refusal
        // arrives as a snackbar.
        compose.onNode(hasText("Confirm") and hasClickAction()).performClick()
        awaitMain { compose.activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        val text = compose.activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        assertTrue(text, text.startsWith("Action failed:") && text.contains("The new Point needs a name"))
    }

    @Test
    fun jointBodyLoadAndSensorAreMadeFromTheirDialogs() {
        compose.awaitReady()
        open(R.id.nav_joints, "Revolute", "New")
        type("name", "hinge")
        pick("normal_axis", "X")
        type("initial_r", "0.2")
        confirm { "hinge" in names("joints") }
        // The joint's initial_r of 0.2 is expected as the initial value of the first entry in
        // "coordinates".
        assertEquals(0.2, model["coordinates"]!!.asMap().values.first()["initial"]!!.toDouble(), 1e-6)

        open(R.id.nav_bodies, "Particle", "New")
        type("name", "ball")
        // hinge_point, and hinge_frame below, are expected to be offered in the pickers once the
        // joint named hinge exists.
        pick("point_key", "hinge_point")
        confirm { "ball" in names("bodies_dict") }

        open(R.id.nav_loads, "External Force", "New")
        type("name", "push")
        pick("point_key", "hinge_point")
        type("y", "-2")
        confirm { "push" in names("loads_dict") }

        open(R.id.nav_sensors, "Rate Gyro", "New")
        type("name", "gyro")
        pick("frame_key", "hinge_frame")
        confirm { "gyro" in names("sensors") }
        // The last non-blank line of the model's save text is expected to record the new sensor.
        // Splitting that line on single quotes leaves the action name at index 1, as in
        // x('create_rate_gyro', ...).
        assertEquals("create_rate_gyro", model["save_file_string"].toString().lines().last { it.isNotBlank() }.split("'")[1])
    }
}
