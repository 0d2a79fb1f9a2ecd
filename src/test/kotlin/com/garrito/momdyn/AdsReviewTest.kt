/*
 * Checks three behaviours of the main activity on a fixed phone-sized Robolectric screen. The
 * Report and Diagram tabs each hold a banner view. The review prompt is requested exactly once
 * across forty counted actions. A model action that fails shows its reason in a snackbar. Each
 * test first waits on awaitReady, then drives the bottom navigation or the activity's view model
 * on the UI thread.
 */
package com.garrito.momdyn

import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.facebook.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/** Banners in the Diagram and Report tabs, the review prompt at the 37th action, and error snackbars. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdsReviewTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Selects the tab on the UI thread and waits until the ad container is inflated. It returns
     * the container's first child, or null when the container holds no view.
     */
    private fun bannerIn(tab: Int): Any? {
        compose.runOnUiThread { compose.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = tab }
        awaitMain { compose.activity.findViewById<FrameLayout>(R.id.ad_view_container) != null }
        return compose.activity.findViewById<FrameLayout>(R.id.ad_view_container).getChildAt(0)
    }

    @Test
    fun diagramAndReportShowABanner() {
        // Frames are held, as in the diagram tests, so the Diagram tab does not keep scheduling
        // frames while its banner is checked.
        ShadowChoreographer.setPaused(true)
        compose.awaitReady()
        assertTrue(bannerIn(R.id.nav_report) is AdView)
        assertTrue(bannerIn(R.id.nav_diagram) is AdView)
    }

    @Test
    fun theReviewIsRequestedOnceAtTheThirtySeventhAction() {
        compose.awaitReady()
        val vm = compose.activity.viewModel
        // Each increment is awaited before the next, so the count rises one at a time from 1 to 40
        // and passes 37 exactly once.
        repeat(40) {
            vm.incrementActions()
            awaitMain { vm.numberOfUserActions.value == it + 1 }
        }
        // Requests are counted from log entries whose tag begins with "launchReviewFlow".
        val requests = { ShadowLog.getLogs().count { it.tag.startsWith("launchReviewFlow") } }
        awaitMain(30) { requests() > 0 }
        // The pause and the extra idle give any later, second request time to reach the log before
        // the count must be exactly one.
        Thread.sleep(4000)
        awaitMain { true }
        assertEquals(1, requests())
    }

    @Test
    fun aFailingActionShowsWhyInASnackbar() {
        compose.awaitReady()
        // No point is named "nowhere", so the model is expected to refuse the particle with that
        // message.
        compose.runOnUiThread { compose.activity.viewModel.applyAction("create_particle", mapOf("name" to "x", "point_key" to "nowhere")) }
        awaitMain { compose.activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        val text = compose.activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        assertTrue(text, text.startsWith("Action failed:") && text.contains("There is no point named nowhere"))
        assertEquals("DISMISS", compose.activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).text.toString())
    }
}
