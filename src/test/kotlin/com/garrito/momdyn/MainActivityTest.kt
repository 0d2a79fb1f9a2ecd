/*
 * Checks the activity's shell. It starts on Welcome with its title and drawer icon, and each
 * drawer item opens its destination and toolbar title. The Welcome tip position survives
 * recreation of the activity. A screenshot test runs only when a path is supplied.
 */
package com.garrito.momdyn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.garrito.momdyn.ui.welcome.WelcomeViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes root.draw paint real pixels into the screenshot bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnWelcomeAndEachDrawerItemOpensItsScreen() {
        compose.awaitReady()
        compose.runOnUiThread {
            val toolbar = compose.activity.findViewById<Toolbar>(R.id.toolbar)
            assertEquals("momdyn", toolbar.title)
            assertNotNull("drawer icon", toolbar.navigationIcon)
            assertEquals(R.id.nav_welcome, compose.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId)
        }
        compose.onNodeWithContentDescription("mom icon").assertIsDisplayed()
        compose.onNodeWithText("Create a model").assertIsDisplayed()
        for (button in listOf("Create", "Import", "Help")) compose.onNodeWithText(button).assertIsDisplayed()
        // Each drawer item id is paired with the toolbar title expected after it opens.
        val screens = mapOf(R.id.nav_settings to "Settings", R.id.nav_export to "Export", R.id.nav_classic to "Classic",
            R.id.nav_joints to "Joints", R.id.nav_bodies to "Bodies", R.id.nav_loads to "Loads", R.id.nav_sensors to "Sensors")
        for ((id, title) in screens) {
            // performIdentifierAction acts as a tap on the item without the drawer having to be
            // open.
            compose.runOnUiThread { compose.activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0) }
            compose.waitForIdle()
            compose.runOnUiThread {
                assertEquals(id, compose.activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
                assertEquals(title, compose.activity.findViewById<Toolbar>(R.id.toolbar).title)
            }
        }
        // The loop ends on Sensors, so the Rate Gyro component's menu is expected on screen.
        compose.onNodeWithContentDescription("Menu for the Rate Gyro component").assertExists()
        compose.onNodeWithText("Rate Gyro").assertIsDisplayed()
    }

    @Test
    fun theTipShownIsKeptWhenTheActivityIsMadeAgain() {
        compose.awaitReady()
        // A left swipe on the first tips carousel moves it to the next tip, index 1.
        compose.onAllNodesWithContentDescription("Tips for getting started")[0].performTouchInput { swipeLeft() }
        compose.waitForIdle()
        compose.activityRule.scenario.recreate()
        compose.awaitReady()
        // The position is read through a fresh ViewModelProvider lookup on the recreated activity
        // and must still be 1.
        assertEquals(1, ViewModelProvider(compose.activity)[WelcomeViewModel::class.java].tipPosition)
    }

    /** The start command: the app left to settle, then a screenshot (-Dshot=path). */
    @Test
    fun screenshot() {
        // With no shot property, or an empty one, the test returns at once and passes.
        val path = System.getProperty("shot")?.takeIf { it.isNotEmpty() } ?: return
        compose.awaitReady()
        compose.runOnUiThread {
            val root = compose.activity.window.decorView.rootView
            // The bitmap is sized to the root view, so the whole window is captured.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument of 100 does not change the output.
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot ${root.width}x${root.height} -> ${File(path).absolutePath}")
        }
    }
}
