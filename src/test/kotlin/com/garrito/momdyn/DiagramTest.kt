/*
 * Tests the Diagram tab while Choreographer frames are held. The test reaches the DiagramFragment
 * through three nested fragment managers and pulls its private frame callback by reflection. It
 * then calls that callback to draw one frame at a time. With the three-link pendulum example
 * loaded, it checks the play icon, the status text against the seek bar, and that the last
 * particle sits where the model's own position equation places it. It also checks that play
 * advances the clock and pause holds it, and that zoom moves the camera by 0.5 each way. The
 * diagram view model comes from the activity's ViewModelProvider.
 */
package com.garrito.momdyn

import android.os.Looper
import android.view.Choreographer
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.chaquo.python.Python
import com.garrito.momdyn.ui.diagram.DiagramFragment
import com.garrito.momdyn.ui.diagram.DiagramViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowPopupMenu

/** The Diagram tab: the mechanism posed from its simulation, with play, seek, status and zoom. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DiagramTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The diagram asks for a frame after each frame; here frames are held, and the test draws each one. */
    @Before
    fun pauseFrames() {
        // While paused, the Choreographer delivers no frames by itself, so frame() is the only way
        // the fragment redraws during a test.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /**
     * Looked up on each use from the activity's ViewModelProvider, so the activity-scoped instance
     * is always read.
     */
    private val diagramViewModel get() = ViewModelProvider(compose.activity)[DiagramViewModel::class.java]

    private fun openDiagram(): DiagramFragment {
        compose.runOnUiThread { compose.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.nav_diagram }
        shadowOf(Looper.getMainLooper()).idle()
        // The nav host's first child is the tab. The tab's host fragment holds the diagram as its
        // primary navigation fragment.
        val tab = compose.activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0]
        val host = tab.childFragmentManager.findFragmentById(R.id.tab_host_fragment)!!
        // Stored for frame(), so openDiagram must run before any call to frame().
        fragment = host.childFragmentManager.primaryNavigationFragment as DiagramFragment
        return fragment
    }

    private lateinit var fragment: DiagramFragment

    /** Draws one frame, as the Choreographer calls the fragment's frame callback. */
    private fun frame() {
        // The callback is private, so reflection makes it accessible and reads it from the
        // fragment that openDiagram stored.
        val callback = DiagramFragment::class.java.getDeclaredField("frameCallback").apply { isAccessible = true }
            .get(fragment) as Choreographer.FrameCallback
        // Runs the callback on the UI thread with the current time, then idles the looper so the
        // work it posted also finishes.
        compose.runOnUiThread { callback.doFrame(System.nanoTime()) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The resource id that the play button's start drawable was created from, which tells play,
     * pause and disabled apart.
     */
    private fun icon(fragment: Fragment) =
        shadowOf(fragment.requireView().findViewById<Button>(R.id.play_button).compoundDrawables[0]).createdFromResId

    private fun loadPendulum() = compose.loadExample("ThreeLinkPendulum")

    @Test
    fun theParticleIsPosedWhereTheSimulationPutsItAtTheSeekTime() {
        compose.awaitReady()
        loadPendulum()
        val fragment = openDiagram()
        awaitMain { diagramViewModel.modelViewerIsReady.value == true }
        assertEquals(R.drawable.ic_baseline_play_arrow_24, icon(fragment))
        val seek = fragment.requireView().findViewById<SeekBar>(R.id.seekBar)
        // A user seek to 40 is taken as 40 hundredths of the 2.00 s run, so the time is 0.4 × 2.0
        // = 0.8 s and the status reads "0.80 / 2.00".
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 40, true)
        frame()
        val time = 0.4f * 2.0f
        assertEquals("0.80 / 2.00", fragment.requireView().findViewById<TextView>(R.id.status).text.toString())

        val m = compose.activity.viewModel.mechanism!!
        // The last particle in the bodies registry is the one checked.
        val bob = m["bodies_dict"]!!.get("particles")!!.asList().last()
        val state = m.callAttr("states_at_time", time, false).callAttr("values")
        // The model's own position equation for the particle's point, evaluated at the same time
        // and state, gives the expected x, y and z.
        val expected = Python.getInstance().getModule("diagram").callAttr("point_pos_equation", m, bob["point"])
            .call(time, state)!!.asList().map { it.toFloat() }
        val viewer = fragment.modelViewer
        // Elements 12 to 14 of each entity's 4×4 transform hold its translation.
        val placed = viewer.scene.entities.map { viewer.engine.transformManager.getTransform(it).sliceArray(12..14).toList() }
        // Entities are not matched by name. The check passes if any one of them lies within 1e-3
        // of the expected point on every axis.
        assertTrue("$expected in $placed", placed.any { p -> p.indices.all { kotlin.math.abs(p[it] - expected[it]) < 1e-3 } })
    }

    @Test
    fun anEvaluationAskedForWhileAnotherRunsIsCarriedOut() {
        compose.awaitReady()
        loadPendulum()
        val vm = compose.activity.viewModel
        var done = false
        // The second request is made while the first may still be running. Only its callback sets
        // done, so the test shows the later request is carried out.
        diagramViewModel.evaluateEquations(vm.times!!, vm.coords!!) {}
        diagramViewModel.evaluateEquations(vm.times!!, vm.coords!!) { done = true }
        awaitMain(60) { done }
        assertTrue(diagramViewModel.equationsAreEvaluated)
    }

    @Test
    fun playRunsTheClockAndPauseHoldsIt() {
        compose.awaitReady()
        loadPendulum()
        val fragment = openDiagram()
        awaitMain { diagramViewModel.modelViewerIsReady.value == true }
        val status = fragment.requireView().findViewById<TextView>(R.id.status)
        val play = fragment.requireView().findViewById<Button>(R.id.play_button)
        compose.runOnUiThread { play.performClick() }
        assertEquals(R.drawable.ic_baseline_pause_24, icon(fragment))
        // Wall time passes before the frame, so the running clock moves past 0.00.
        Thread.sleep(300)
        frame()
        val running = status.text.toString()
        assertNotEquals("0.00 / 2.00", running)
        compose.runOnUiThread { play.performClick() }
        assertEquals(R.drawable.ic_baseline_play_arrow_24, icon(fragment))
        // While paused, 200 ms passing and a new frame must leave the status text unchanged.
        Thread.sleep(200)
        frame()
        assertEquals(running, status.text.toString())
    }

    @Test
    fun zoomMovesTheCameraAndAnUnsimulatedSeekSnapsBack() {
        compose.awaitReady()
        val fragment = openDiagram()
        // Nothing has been simulated yet, so play is disabled and a seek to 40 is reset to 0.
        assertEquals(R.drawable.ic_baseline_play_disabled_24, icon(fragment))
        val seek = fragment.requireView().findViewById<SeekBar>(R.id.seekBar)
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 40, true)
        assertEquals(0, seek.progress)

        awaitMain { diagramViewModel.modelViewerIsReady.value == true }
        frame()
        fun distance(): Double {
            val c = fragment.modelViewer.camera
            // Euclidean distance from the camera's eye to its target.
            return sqrt((0..2).sumOf { (c.eye[it] - c.target[it]) * (c.eye[it] - c.target[it]) })
        }
        val start = distance()
        compose.runOnUiThread { fragment.requireView().findViewById<Button>(R.id.view_button).performClick() }
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Zoom is reached once through the view button's popup and once through the toolbar.
        // Zooming in shortens the distance by 0.5, and zooming out restores it.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_diagram_zoom_in))
        frame()
        assertEquals(start - 0.5, distance(), 1e-6)
        compose.runOnUiThread {
            compose.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_diagram_zoom_out, 0)
        }
        frame()
        assertEquals(start, distance(), 1e-6)
    }
}
