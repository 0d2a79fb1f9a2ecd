/*
 * Hosts the navigation drawer and drives the mechanism workflow by reacting to the shared view
 * models. On first creation it starts Python on a background thread and loads the working
 * mechanism, falling back to a new default one. Each change of mechanismIsReady runs one observer,
 * which uses the flags lastAction, eomIsValid and hasBeenSimulated to choose a step: rebuild the
 * diagram, generate equations, simulate or refresh plots. Once a simulation exists, the diagram's
 * own ready flag starts equation evaluation. Ad SDKs, the review prompt and snackbar errors are
 * wired up around this flow.
 */
package com.garrito.momdyn

import android.content.res.Configuration
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Menu
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.applovin.sdk.AppLovinSdk
import com.garrito.momdyn.ui.diagram.DiagramViewModel
import com.garrito.momdyn.ui.report.ReportViewModel
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.google.android.filament.Filament
import com.google.android.filament.utils.Utils
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The view models are scoped to this activity and outlive recreation, so the one-time startup
 * below is gated on viewModel.isNew rather than on savedInstanceState.
 */
class MainActivity : AppCompatActivity() {
    val viewModel: MainViewModel by viewModels()
    private val diagramViewModel: DiagramViewModel by viewModels()
    internal val reportViewModel: ReportViewModel by viewModels()
    private lateinit var navView: NavigationView
    private lateinit var appBarConfiguration: AppBarConfiguration


    /**
     * The Filament native libraries are loaded once, when the class first loads, before any
     * instance can render.
     */
    companion object { init { Filament.init(); Utils.init() } }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))


        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        val navController = this.findNavController(R.id.nav_host_fragment)
        // These destinations show the drawer icon, and every other destination gets an Up arrow.
        val topLevelDestinations: Set<Int> = setOf(
                R.id.nav_main,
                R.id.nav_settings,
                R.id.nav_export,
                R.id.nav_classic,
                R.id.nav_joints,
                R.id.nav_bodies,
                R.id.nav_loads,
                R.id.nav_sensors
        )

        appBarConfiguration = AppBarConfiguration(topLevelDestinations, drawerLayout)

        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)



        if (viewModel.SHOW_ADS) {
            val testIdAds = arrayListOf("TEST_DEVICE_ID_1", "TEST_DEVICE_ID_2")
            AudienceNetworkAds.initialize(this)
            for (id in testIdAds) { AdSettings.addTestDevice(id) }
            // The extra SDK is set up only when AD_NETWORK is exactly "max", and its init callback
            // is empty, so nothing waits for it.
            if (viewModel.AD_NETWORK == "max") {
                AppLovinSdk.getInstance(this).setMediationProvider("max")
                AppLovinSdk.getInstance(this).initializeSdk({ })
                AppLovinSdk.getInstance(this).settings.setTestDeviceAdvertisingIds(testIdAds) }
        }

        // Pan mode shifts the window instead of shrinking the layout when the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Create a ReviewManager instance
        val manager: ReviewManager = if (viewModel.DEBUG_MODE) { FakeReviewManager(this) } else { ReviewManagerFactory.create(this) }

        viewModel.numberOfUserActions.observe(this) { numberOfActions ->
            if (numberOfActions == viewModel.numberOfActionsUntilReviewRequest) {
                // Fires only when the count equals the threshold exactly, and the prompt waits
                // 3141 ms (about 3.1 s) so it doesn't interrupt the action just taken.
                // Shut down once the scheduled request has run, so its thread ends.
                Executors.newSingleThreadScheduledExecutor().apply {
                    schedule({ requestReview(manager) }, 3141, TimeUnit.MILLISECONDS); shutdown() }
            }
        }

        if (viewModel.isNew) {
            // The internal files directory is used when external storage is unavailable, since
            // getExternalFilesDir then returns null.
            viewModel.filesDir = getExternalFilesDir(null) ?: filesDir

            // A device with no voice radio, phone type NONE, is treated as a tablet, and isTablet
            // is only ever set to true here.
            val tm = applicationContext.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            if (tm.phoneType == TelephonyManager.PHONE_TYPE_NONE) {viewModel.isTablet = true}
            // These steps must run in this order on the IO dispatcher: Python must be started
            // before its functions are fetched, and both must happen before the mechanism is
            // loaded.
            lifecycleScope.launch(Dispatchers.IO) {
                startPython()
                reportViewModel.getPythonFunctions()

                // If loading leaves mechanismIsReady not true, for example because the working
                // file is missing, the reason is printed and a default mechanism is created
                // instead.
                viewModel.loadMechanism(viewModel.workingFile.toString()) {
                    if (viewModel.mechanismIsReady.value != true) {
                        println("Loading working file failed because $it, falling back to default")
                        viewModel.newMechanism { println("  mainViewModel newMechanism COMPLETE") } } }
            }
        }


        viewModel.mechanismIsReady.observe(this) {
            if ( it ) {
                // The diagram and matrices are rebuilt only after structural actions (new, load,
                // apply), not after a simulation.
                if ( listOf("new", "load", "apply").contains(viewModel.lastAction)  ) {
                    val mechanism = viewModel.mechanism
                    if ( mechanism != null) {
                        diagramViewModel.buildMechanism(mechanism)
                        reportViewModel.refreshMatrices(mechanism)
                    }
                }
                // Equations come first, and simulation runs only once they are valid. Comparing
                // with != false treats a null canGenerateEquations or canSimulate as allowed.
                if ( !viewModel.eomIsValid && viewModel.canGenerateEquations!=false ) {
                    viewModel.generateEom(){ println("Equations of Motion Generation Complete"); }

                } else if ( !viewModel.hasBeenSimulated && viewModel.canSimulate!=false  && !viewModel.workInProgress) {
                    // Clearing the old evaluations and the evaluated flag makes the next
                    // diagram-ready event evaluate the new run's results.
                    diagramViewModel.equationsAreEvaluated = false
                    diagramViewModel.diagramEvaluations.clear()

                    viewModel.simulate(){ println("Simulation Complete")
                        val mechanism = viewModel.mechanism
                        if (mechanism != null) { reportViewModel.refreshMatrices(mechanism)} }
                } else if (listOf("simulate", "sensor").contains(viewModel.lastAction)) {
                    // Plot refresh happens only when nothing else is pending. Exceptions are
                    // printed so that a plotting failure does not end the activity.
                    try { val mechanism = viewModel.mechanism
                        if (mechanism != null) {reportViewModel.refreshPlots(mechanism, nightMode)} }
                    catch (e: Exception) {e.printStackTrace()} }
            } else {
                // A mechanism that is not ready after new or load resets the diagram state and
                // hands it the current settings.
                if ( listOf("new", "load").contains(viewModel.lastAction) ) {
                    diagramViewModel.mechanismIsReady.value = false
                    diagramViewModel.equationsAreEvaluated = false
                    diagramViewModel.settings = viewModel.settings
                    diagramViewModel.resetBookmarkAndClock() } }


            // This runs on every emission, ready or not. Times are copied only right after a
            // simulate, and plots are cleared whenever no simulation exists.
            if ( viewModel.hasBeenSimulated && viewModel.lastAction=="simulate" ) {
                diagramViewModel.times = viewModel.times
            } else if (!viewModel.hasBeenSimulated) { reportViewModel.clear("plots") }

        }

        diagramViewModel.mechanismIsReady.observe(this) {
            if ( it == true && viewModel.hasBeenSimulated ) {
                evaluateEquations()
            } }


        viewModel.message.observe(this) { errorSnack(it) }
        diagramViewModel.message.observe(this) { errorSnack(it) }

    }

    /**
     * The isStarted check makes sure Python is started at most once per process, even when this
     * runs again after the activity is recreated.
     */
    private fun startPython() { if (!Python.isStarted()) { Python.start(AndroidPlatform(this)) } }

    /**
     * equationsAreEvaluated stops repeat evaluation. It is reset before each simulation and after
     * new or load, so each run is evaluated once.
     */
    private fun evaluateEquations() {
        val times = viewModel.times; val coordinates = viewModel.coords
        if (times!=null && coordinates!=null && !diagramViewModel.equationsAreEvaluated) {
            diagramViewModel.evaluateEquations(times, coordinates) {
                println("Equation Evaluation Complete")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // Because the drawer is part of appBarConfiguration, Up at a top-level destination opens
        // the drawer. Otherwise it pops the back stack.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    val nightMode: Boolean
        get() {
            // A null resources or configuration makes the comparison false, so the default is day
            // mode.
            return resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

    /**
     * The buffer is sized from available() and filled by a single read. It wraps that array, and
     * use closes the stream.
     */
    fun readAsset(assetName: String): ByteBuffer {
        return assets.open(assetName).use { input ->
            val bytes = ByteArray(input.available())
            input.read(bytes)
            ByteBuffer.wrap(bytes)
        }
    }

    /**
     * Null messages are ignored. The snackbar stays until the empty DISMISS action closes it, and
     * seven lines leave room for long error texts.
     */
    private fun errorSnack(message: String?) {
        if (message != null) {
            Snackbar.make(navView, message, Snackbar.LENGTH_INDEFINITE).setAction("DISMISS") { }
                    .also { snackbar ->
                        snackbar.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 7; snackbar.show()} } }

    /**
     * Reviews take two async steps: first fetch a ReviewInfo, then launch the flow with it. A
     * failed request is only logged.
     */
    private fun requestReview(manager: ReviewManager) {
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {// We got the ReviewInfo object
                val reviewInfo = task.result
                if (reviewInfo != null) {
                    val flow = manager.launchReviewFlow(this, reviewInfo)
                    flow?.addOnCompleteListener { _ ->
                        Log.d("launchReviewFlow Success:", request.result.toString())
                    }
                }
            } else {
                Log.d("launchReviewFlow Error: ", request.exception.toString())
            }
        }
    }
}
