/*
 * Covers how models reach and leave disk. Settings applied to the loaded model are saved into the
 * working file, which a second activity, built by Robolectric, loads on its own start. The Welcome
 * sheet's Create names a new model. Settings edits take effect when the Settings screen is left.
 * Files under filesDir/user are listed by Import: a valid one loads, and one with a syntax error
 * is reported while the current model stays.
 */
package com.garrito.momdyn

import android.widget.TextView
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
import com.garrito.momdyn.ui.settings.MechanismSettings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Creating, saving, re-importing and importing models, through the Welcome sheet and the start pipeline. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ModelFileTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val inSheet = hasAnyAncestor(hasContentDescription("Welcome menu sheet"))

    @Test
    fun firstStartWritesTheWorkingFileAndTheNextStartImportsIt() {
        compose.awaitReady()
        val vm = compose.activity.viewModel
        // The settings are written straight into the Python mechanism before the save.
        MechanismSettings(model_name = "Kept", time_duration = 4.0).applyToMechanism(vm.mechanism!!)
        vm.saveWorkingFile()
        // The saved text holds the name in single quotes, as Python source does.
        assertTrue(File(vm.workingFile).readText().contains("'Kept'"))

        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the load is awaited here, not generation or simulation.
        awaitMain { second.viewModel.mechanism != null && !second.viewModel.loadInProgress }
        assertEquals("Kept", second.viewModel.settings.model_name)
        assertEquals(4.0, second.viewModel.settings.time_duration, 0.0)
    }

    @Test
    fun createFromTheWelcomeSheetNamesTheModelAndSettingsShowIt() {
        compose.awaitReady()
        // The screen's Create opens the sheet, and the sheet's own Create, matched with inSheet,
        // submits it.
        compose.onNode(hasText("Create") and hasClickAction() and !inSheet).performClick()
        compose.onNode(hasText("model_name") and hasSetTextAction()).performTextReplacement("Pendulum")
        compose.onNode(hasText("time_duration") and hasSetTextAction()).performTextReplacement("3.5")
        compose.onNode(hasText("Create") and hasClickAction() and inSheet).performClick()
        // The toast reads "Created " followed by the new model's name.
        awaitMain { ShadowToast.getTextOfLatestToast() == "Created Pendulum" }
        compose.awaitReady()
        compose.openDrawerItem(R.id.nav_settings)
        compose.onNodeWithText("Pendulum").assertIsDisplayed()
        compose.onNodeWithText("3.5").assertExists()
        assertEquals(3.5, compose.activity.viewModel.settings.time_duration, 0.0)
    }

    @Test
    fun settingsChangedOnTheScreenAreAppliedWhenItIsLeft() {
        compose.awaitReady()
        compose.openDrawerItem(R.id.nav_settings)
        compose.onNode(hasText("time_duration") and hasSetTextAction()).performTextReplacement("7.25")
        // Leaving Settings through the drawer is what applies the typed value.
        compose.openDrawerItem(R.id.nav_main)
        assertEquals(7.25, compose.activity.viewModel.settings.time_duration, 0.0)
        // gravity_direction stays null, so a setting that was not touched is not filled in on
        // leaving.
        assertNull(compose.activity.viewModel.settings.gravity_direction)
    }

    @Test
    fun aUserFileIsListedAndLoadsAndABrokenOneShowsWhy() {
        compose.awaitReady()
        // Files in this folder are listed by the Import sheet under "User-generated".
        val user = File(compose.activity.viewModel.filesDir, "user").apply { mkdirs() }
        File(user, "mine.py").writeText(
            "import mechanismaction\nfrom mechanism import Mechanism\nm = Mechanism()\nm.update_settings(model_name='Mine')\n")
        // The bracket is never closed, so Python raises a SyntaxError when the file is loaded.
        File(user, "broken.py").writeText("m = (\n")
        compose.onNode(hasText("Import") and hasClickAction() and !inSheet).performClick()
        compose.onNodeWithText("User-generated").assertIsDisplayed()
        compose.onNode(hasText("mine") and hasClickAction()).performClick()
        awaitMain { compose.activity.viewModel.settings.model_name == "Mine" && !compose.activity.viewModel.loadInProgress }

        compose.onNode(hasText("Import") and hasClickAction() and !inSheet).performClick()
        compose.onNode(hasText("broken") and hasClickAction()).performClick()
        awaitMain { compose.activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        val text = compose.activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        assertTrue(text, text.startsWith("Failed to import the model because") && text.contains("SyntaxError"))
        // The failed import leaves the model loaded before it, "Mine", in place.
        assertEquals("Mine", compose.activity.viewModel.settings.model_name)
    }
}
