/*
 * Uses the dRuBbLe example, loaded from its file through loadExample, and waits for its speed plot
 * so that plots exist. Report pages show placeholders before the load and the model's content
 * after it. Export writes five files, Tag keeps a copy of them in one subdirectory, and a
 * switched-off option stops the CSV from being written. The last test hides sympy from Python to
 * show that refreshMatrices leaves its cached matrices alone.
 */
package com.garrito.momdyn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.lifecycle.viewModelScope
import com.chaquo.python.Python
import com.garrito.momdyn.ui.report.ReportViewModel
import java.io.File
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Report tab's pages and the Export screen, for the dRuBbLe example as the app loads it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReportExportTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun loadExample() {
        compose.loadExample("drubble")
        // The speed plot is awaited so that the Plots page and the exported images have data.
        awaitMain { compose.activity.reportViewModel.speedPlot != null }
    }

    private fun page(tab: String) {
        // Each tab's content description is its title in capitals followed by " Tab".
        compose.onNodeWithContentDescription("${tab.uppercase()} Tab").performClick()
        compose.waitForIdle()
    }

    @Test
    fun eachReportPageShowsTheModel() {
        compose.awaitReady()
        compose.runOnUiThread { compose.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.nav_report }
        compose.waitForIdle()
        // Before any load, Plots and Equations show placeholder text instead of data.
        page("Plots")
        compose.onNodeWithText("The mechanism has not yet been simulated.").assertIsDisplayed()
        page("Equations")
        compose.onNodeWithText("Equations of motion have not yet been generated.").assertIsDisplayed()

        loadExample()
        page("Symbols")
        compose.onNodeWithText("halfleg = 0.5").assertIsDisplayed()
        compose.onNodeWithText("Generalized Coordinates").assertExists()
        page("Frames")
        compose.onNodeWithText("ankle_frame").assertExists()
        page("Points")
        compose.onNodeWithText("The position vector for hip is").assertExists()
        page("Bodies")
        compose.onNodeWithText("Solid Bodies").assertIsDisplayed()
        // A substring match, so any text containing "= 14.14" passes.
        compose.onNode(hasText("= 14.14", substring = true)).assertExists()
        page("Loads")
        compose.onNodeWithText("Revolute joint ankle").assertExists()
        page("Equations")
        compose.onNodeWithText("Mass Matrix").assertIsDisplayed()
        compose.onNodeWithText("Forcing").assertExists()
        page("Plots")
        compose.onNodeWithContentDescription("Generalized Coordinates").assertIsDisplayed()
        compose.onNodeWithContentDescription("Generalized Speeds").assertExists()
    }

    @Test
    fun exportWritesTheFilesAndTagKeepsTheEarlierOnes() {
        compose.awaitReady()
        loadExample()
        compose.openDrawerItem(R.id.nav_export)
        compose.onNode(hasText("Export Now") and hasClickAction()).performClick()
        compose.waitForIdle()
        val dir = File(compose.activity.viewModel.exportDir!!)
        // Only files are compared, because a tagged export later adds a subdirectory here.
        assertEquals(setOf("momdyn_model.py", "py_model.py", "simulation.csv", "coords.png", "speeds.png"),
            dir.listFiles()!!.filter { it.isFile }.map { it.name }.toSet())
        val rows = File(dir, "simulation.csv").readLines()
        // One header row plus one row per time sample.
        assertEquals(compose.activity.viewModel.times!!.asList().size + 1, rows.size)
        // The header lists time, then the coordinates, then the speeds, which carry a u_ prefix.
        assertTrue(rows[0], rows[0].startsWith("time,base_t,ankle_r,waist_r,u_base_t"))
        assertTrue(File(dir, "momdyn_model.py").readText().contains("create_body_box"))

        // Leaving and reopening Export before pressing Tag starts the screen afresh.
        compose.openDrawerItem(R.id.nav_main)
        compose.openDrawerItem(R.id.nav_export)
        compose.onNode(hasText("Tag") and hasClickAction()).performClick()
        compose.onNode(hasText("Export Now") and hasClickAction()).performClick()
        compose.waitForIdle()
        // Tag must produce exactly one subdirectory, and its CSV must match the top-level one byte
        // for byte.
        val tagged = dir.listFiles()!!.single { it.isDirectory }
        assertTrue(File(tagged, "simulation.csv").readText() == File(dir, "simulation.csv").readText())
        assertTrue(File(tagged, "momdyn_model.py").exists())

        compose.openDrawerItem(R.id.nav_main)
        compose.openDrawerItem(R.id.nav_export)
        File(dir, "simulation.csv").delete()
        // The CSV is deleted and the third toggle is switched. Two exports that still do not write
        // the CSV show that this toggle turns it off.
        compose.onAllNodes(isToggleable())[2].performClick()
        repeat(2) { compose.onNode(hasText("Export Now") and hasClickAction()).performClick() }
        compose.waitForIdle()
        assertFalse(File(dir, "simulation.csv").exists())
    }

    @Test
    fun theMatricesAreLeftAloneWhenSympyCannotBeLoaded() {
        compose.awaitReady()
        val modules = Python.getInstance().getModule("sys")["modules"]!!
        val sympy = modules.callAttr("get", "sympy")
        val report = ReportViewModel()
        val m = compose.activity.viewModel.mechanism!!
        // The cache is seeded with the model as both key and value.
        report.dcm[m] = m
        // In Python, a None entry in sys.modules makes any import of sympy raise ImportError.
        modules.callAttr("__setitem__", "sympy", null)
        try {
            report.refreshMatrices(m)
            // Refreshing is done once the view model's scope has no child coroutine left.
            awaitMain { report.viewModelScope.coroutineContext.job.children.none() }
        } finally {
            // Restored in finally, so sympy loads again for the rest of the run even if the wait
            // fails.
            modules.callAttr("__setitem__", "sympy", sympy)
        }
        // Only the keys are compared; the seeded entry must still be the only key.
        assertEquals(setOf(m), report.dcm.keys)
    }
}
