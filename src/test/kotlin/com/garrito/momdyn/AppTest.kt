package com.garrito.momdyn

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.lifecycle.ViewModelProvider
import com.garrito.momdyn.ui.diagram.DiagramViewModel
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Runs the main looper until [condition] holds, as the app's own posts and observers need. */
fun awaitMain(seconds: Int = 120, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits until the pipeline is at rest: a model, nothing loading, generating or simulating, the diagram built. */
fun AppRule.awaitReady(seconds: Int = 120) {
    val vm = activity.viewModel
    val diagram = ViewModelProvider(activity)[DiagramViewModel::class.java]
    awaitMain(seconds) {
        vm.mechanism != null && !vm.loadInProgress && !vm.workInProgress && vm.mechanismIsReady.value == true &&
            diagram.mechanismIsReady.value == true && diagram.buildMechanismJob?.isActive != true
    }
}

/** Opens a drawer destination, as a tap on its item does. */
fun AppRule.openDrawerItem(id: Int) {
    runOnUiThread { activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0) }
    waitForIdle()
}

/** Loads a fresh copy of an example as a model file, as the app loads a user's file, and waits for its simulation. */
fun AppRule.loadExample(name: String) {
    val vm = activity.viewModel
    val copy = java.io.File(vm.filesDir, "$name.py")
    java.io.File("src/main/python/examples/$name.py").copyTo(copy, true)
    vm.loadMechanism(copy.path) { throw it }
    awaitMain(240) { vm.eomIsValid && vm.hasBeenSimulated && !vm.workInProgress }
    awaitReady()
}
