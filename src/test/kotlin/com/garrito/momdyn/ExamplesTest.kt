/*
 * Imports the three bundled examples one after another from the Welcome sheet. For each it checks
 * that the example ends simulated, with its joints and bodies named in order. It also checks that
 * a Help entry starts a view intent. Each import waits on the view model until the equations are
 * valid, the model is simulated and no work runs, and then on awaitReady.
 */
package com.garrito.momdyn

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The examples, imported from the Welcome sheet, end simulated with no further step; Help opens its links. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExamplesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * "Import" and each example label appear both on the screen and in the sheet. This matcher
     * tells the two apart.
     */
    private val inSheet = hasAnyAncestor(hasContentDescription("Welcome menu sheet"))

    private fun import(label: String) {
        compose.onNode(hasText("Import") and hasClickAction() and !inSheet).performClick()
        compose.onNode(hasText(label) and hasClickAction() and inSheet).performClick()
        assertEquals("Imported $label", ShadowToast.getTextOfLatestToast())
        val vm = compose.activity.viewModel
        // The import alone must trigger generation and simulation, because the test takes no
        // further step; up to 240 s is allowed.
        awaitMain(240) { vm.eomIsValid && vm.hasBeenSimulated && !vm.workInProgress }
        compose.awaitReady()
        // More than 50 time samples show that a real simulation ran.
        assertTrue(compose.activity.viewModel.times!!.asList().size > 50)
    }

    private fun names(registry: String) = compose.activity.viewModel.mechanism!![registry]!!.asMap().keys.map { it.toString() }

    @Test
    fun eachExampleImportsAndEndsSimulated() {
        compose.awaitReady()
        import("Three Link Pendulum")
        assertEquals(listOf("J1", "J2", "J3"), names("joints"))
        assertEquals(listOf("bob1", "bob2", "bob3"), names("bodies_dict"))
        import("Spinning Box")
        assertEquals(listOf("Box"), names("bodies_dict"))
        import("dRuBbLe")
        assertEquals(listOf("base", "ankle", "waist"), names("joints"))
        assertEquals(listOf("wheel", "leg", "torso"), names("bodies_dict"))
    }

    @Test
    fun helpLinksOpenTheirAddresses() {
        compose.awaitReady()
        compose.onNode(hasText("Help") and hasClickAction() and !inSheet).performClick()
        compose.onNode(hasText("Pendulum tutorial") and hasClickAction()).performClick()
        // Robolectric records the started activity instead of launching it, so its action and data
        // can be read back.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://docs.example/html/tutorials/pendulum.html", intent.dataString)
    }
}
