package com.garrito.momdyn.ui.diagram

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.applovin.mediation.ads.MaxAdView
import com.garrito.momdyn.MainActivity
import com.garrito.momdyn.MainViewModel
import com.garrito.momdyn.R
import com.chaquo.python.PyObject
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.filament.Skybox
import com.google.android.filament.utils.KTXLoader
import com.google.android.filament.utils.Manipulator
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DiagramFragment : Fragment() {

    private val mainViewModel: MainViewModel by activityViewModels()
    private val viewModel: DiagramViewModel by activityViewModels()

    lateinit var preparing: TextView
    lateinit var surfaceView: SurfaceView
    private lateinit var seek: SeekBar
    lateinit var statusText: TextView
    private lateinit var play: Button
    private lateinit var progress: ProgressBar

    private var lastRenderedTime: Float? = null
    private var startTime: Long = System.nanoTime()

    // flag for playing the animation
    private var animationIsRunning = false
    /**
     * Set from touch start to touch end of the seek bar.
     */
    private var seekBarIsTouched = false
    private var playIconId = 0

    // Main Activity to access assets
    private var mActivity: MainActivity? = null

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(currentTime: Long) {

            // update the animation time
            if (animationIsRunning && !seekBarIsTouched) {
                // The time runs from startTime, is scaled by playback speed and is offset by the
                // resume point. For example, 2 s elapsed at speed 0.5 from a start of 1.0 gives
                // 2.0.
                val elapsedSeconds: Float = (currentTime - startTime).toFloat() / 1_000_000_000
                val timeScale = viewModel.settings.playback_speed.toFloat()
                val stopTime = viewModel.settings.time_duration.toFloat()
                // set instance variable from elapsed seconds for this frame
                viewModel.animationTime = elapsedSeconds * timeScale +
                        viewModel.animationStartFromTime

                // update progress seek bar
                seek.progress = (viewModel.animationTime / stopTime * 100f).toInt()

                // stop the animation at the end
                if (viewModel.animationTime >= stopTime) {
                    // animationTime can pass stopTime by part of a frame. It is not clamped, so
                    // the last rendered time may read slightly above the duration.
                    animationIsRunning = false
                    playIconId = R.drawable.ic_baseline_play_arrow_24
                    updatePlayIcon()
                }
            }

            // Poses are evaluated only after a simulation exists and the mechanism is ready.
            // Before that, the scene is still rendered but not updated.
            val diagramsAreReady = mainViewModel.hasBeenSimulated &&
                    (viewModel.mechanismIsReady.value == true)

            // update bodies and positions if the time state variable has changed
            if (viewModel.animationTime != lastRenderedTime && diagramsAreReady) {
                // evaluate diagram states for the given animation time
                var mechanismStateVectorPy: PyObject? = null
                // The Python state vector is computed once per frame and shared by every object,
                // and only when no pre-evaluated poses exist.
                if (!viewModel.equationsAreEvaluated) {
                    val output = mainViewModel.mechanism?.callAttr(
                        "states_at_time", viewModel.animationTime, false
                    )
                    mechanismStateVectorPy = output?.callAttr("values")
                }
                val times = viewModel.times

                try {
                    var cachedTimeIsFound = false
                    var startIndex = 0
                    var stopIndex = 1
                    var amount = 0f
                    val iterator = viewModel.diagramObjects.iterator()
                    for (element in iterator) {
                        val id = element.key
                        val diagramObject = element.value
                        if (viewModel.equationsAreEvaluated) {
                            // set pose of object pre-evaluated at criticalSet of times
                            if (!cachedTimeIsFound && times != null) {
                                // The index pair and fraction are found once, from the first
                                // object, and reused for every object in this frame, so all
                                // objects must share the same times grid.
                                val timeIndexAndAmount = diagramObject.getTimeIndexAndAmount(
                                    times, viewModel.animationTime
                                )
                                // only update fields once in this statement
                                cachedTimeIsFound = true
                                startIndex = timeIndexAndAmount.startIndex
                                stopIndex = timeIndexAndAmount.stopIndex
                                amount = timeIndexAndAmount.amount
                            }

                            // If times is null, no index is found and each object is posed
                            // straight from the animation time.
                            if (cachedTimeIsFound) {
                                viewModel.diagramEvaluations[id]?.let { diagramEvaluation ->
                                    diagramObject.update(
                                        startIndex, stopIndex, amount, diagramEvaluation
                                    )
                                }
                            } else {
                                // no times available, update from the animation time
                                viewModel.diagramEvaluations[id]?.let { diagramEvaluation ->
                                    diagramObject.update(
                                        viewModel.animationTime, diagramEvaluation
                                    )
                                }
                            }
                        } else {
                            // set pose of object using on-the-fly animation_time result
                            mechanismStateVectorPy?.let { stateVector ->
                                diagramObject.update(
                                    viewModel.animationTime, stateVector
                                )
                            }

                        }
                    }
                } catch (e: Exception) {
                    // A failing object ends the loop for this frame, but the transforms below are
                    // still applied to every object.
                    println(
                        "Frame failed at time ${viewModel.animationTime} because $e"
                    )
                }

                // set the transforms in the modelViewer for each body
                for (element in viewModel.diagramObjects) {
                    modelViewer.setAssetTransform(element.value)
                }

                // This is set even if the update loop threw, so the same time is not evaluated
                // again until animationTime changes.
                lastRenderedTime = viewModel.animationTime

                // update status text
                updateStatusTextToLastTime()
            }

            // request the next frame
            choreographer.postFrameCallback(this)

            // render the scene if the model viewer is ready
            if (viewModel.modelViewerIsReady.value == true ) {
                modelViewer.render(currentTime)
            }
        }
    }
    lateinit var choreographer: Choreographer
    private lateinit var cameraManipulator: Manipulator
    lateinit var modelViewer: MyModelViewer
    private lateinit var adView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            // mActivity stays null if the context is not an Activity, and every use of it is
            // null-guarded.
            mActivity = context as MainActivity
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_diagram, container, false)
        if (mainViewModel.SHOW_ADS) {
            if (mainViewModel.AD_NETWORK == "facebook") {
                // add facebook ads, destroying the one of an earlier view:
                if (this::adView.isInitialized) adView.destroy()
                adView = AdView(
                    requireContext(),
                    if (mainViewModel.USE_TEST_AD) {
                        "IMG_16_9_APP_INSTALL#YOUR_PLACEMENT_ID"
                    } else {
                        "FACEBOOK_PLACEMENT_ID"
                    },
                    if (mainViewModel.isTablet) {
                        AdSize.BANNER_HEIGHT_90
                    } else {
                        AdSize.BANNER_HEIGHT_50
                    }
                )
                // Find the Ad Container
                val adContainer = view.findViewById<FrameLayout>(R.id.ad_view_container)
                // Add the ad view to the layout
                adContainer.addView(adView)
                // Request an ad
                adView.loadAd()
            } else if (mainViewModel.AD_NETWORK == "max") {
                // This ad view is local, so onDestroy only destroys the other network's view.
                val adView = view.findViewById<MaxAdView>(R.id.MaxAdView)
                adView.loadAd()
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        println("DiagramFragment onViewCreated")
        preparing = view.findViewById(R.id.preparing)
        surfaceView = view.findViewById(R.id.diagram_surface)

        // seek bar
        seek = view.findViewById(R.id.seekBar)

        // set seek bar progress when view re-created
        val stopTime = viewModel.settings.time_duration.toFloat()
        // The start time, not animationTime, sets the thumb, because onDestroy copies
        // animationTime into it.
        seek.progress = (viewModel.animationStartFromTime / stopTime * 100f).toInt()

        statusText = view.findViewById(R.id.status)
        // update the text
        updateStatusTextToLastTime()

        // play button in the options app bar
        play = view.findViewById(R.id.play_button)
        progress = view.findViewById(R.id.progressBar)
        updatePlayIcon()
        view.findViewById<Button>(R.id.play_button).setOnClickListener {
            if (mainViewModel.eomIsValid && mainViewModel.hasBeenSimulated) {
                // reset the start time on click
                startTime = System.nanoTime()
                // set end to start if at end of run time
                if (viewModel.animationTime.toDouble() >= viewModel.settings.time_duration) {
                    // At or past the end, playback rewinds to zero before it toggles.
                    viewModel.animationTime = 0f
                    viewModel.animationStartFromTime = 0f
                }
                // reset start time from pause
                if (animationIsRunning) {
                    // When pausing, the last shown time becomes the resume point.
                    viewModel.animationStartFromTime = lastRenderedTime ?: 0f
                }
                animationIsRunning = !animationIsRunning
                updatePlayIcon()
            }
            mainViewModel.incrementActions()
        }

        // hide work in progress animation
        mainViewModel.mechanismIsReady.observe(viewLifecycleOwner, Observer {
            updatePlayIcon()
        })

        // listener for seek bar scroll bar
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seek: SeekBar, progress: Int, fromUser: Boolean
            ) {
                if (fromUser) {
                    if (mainViewModel.hasBeenSimulated) {
                        // seek bar update for animation time
                        val stopTime = viewModel.settings.time_duration.toFloat()
                        // Progress runs from 0 to 100 as a percent of the duration. For example,
                        // 40 of a 5 s run gives 2.0.
                        viewModel.animationTime = 0.01f * progress * stopTime
                    } else {
                        // Before a simulation exists, any user drag snaps back to zero.
                        seek.progress = 0
                    }
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
                // code to execute when the seekbar starts tracking
                seekBarIsTouched = true
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
                // code to execute when the seekbar stops tracking
                seekBarIsTouched = false
                val stopTime = viewModel.settings.time_duration.toFloat()
                // Playback resumes from the released thumb position, and the clock restarts so
                // elapsed time starts at zero.
                viewModel.animationStartFromTime = 0.01f * seek.progress * stopTime
                // reset frame start from the click
                startTime = System.nanoTime()
            }
        })

        // set view button in the options app bar
        view.findViewById<Button>(R.id.view_button).setOnClickListener {
            // when the button is clicked
            val popupMenu = PopupMenu(requireContext(), it)
            // set a click listener for the popup menu
            popupMenu.setOnMenuItemClickListener { action ->
                mainViewModel.incrementActions()
                when (action.itemId) {
                    R.id.action_diagram_zoom_in -> {
                        zoomIn()
                    }
                    R.id.action_diagram_zoom_out -> {
                        zoomOut()
                    }
                    else -> super.onOptionsItemSelected(action)
                }
            }
            // inflate the popup menu
            popupMenu.inflate(R.menu.diagram_menu)
            // Force icons to show
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                popupMenu.setForceShowIcon(true)
            }
            // show the popup menu
            popupMenu.show()
        }

        // get the choreographer in UI thread
        choreographer = Choreographer.getInstance()
        // Rendering is skipped until the new viewer's environment is loaded and this flag is
        // posted true again.
        viewModel.modelViewerIsReady.value = false

        if (viewModel.mechanismIsReady.value == true) {
            // create the modelViewer
            createDiagram()
            destroyModelThenLoadObjects()
            println("Created diagram, viewer was ready")
        } else {
            viewModel.mechanismIsReady.observe(viewLifecycleOwner, Observer {
                if (it == true) {
                    // make the modelViewer when mechanism model completes
                    if (viewModel.modelViewerIsReady.value == false) {
                        createDiagram()
                        destroyModelThenLoadObjects()
                        println("Created diagram, waited for viewer to be ready")
                    }
                }
            })
        }
    }

    // load glb files only after model is destroyed
    private fun destroyModelThenLoadObjects() {
        modelViewer.destroyModel()

        // cancel the job to evaluate equations since we are going to redefine it all
        val lastJobExists = viewModel.evaluateEquationsJob?.isActive
        // The job is cancelled before the models are reloaded. It is restarted below only if one
        // was running, and only when both times and coordinates exist.
        if (lastJobExists == true) {
            viewModel.evaluateEquationsJob?.cancel()
            println("Canceled the evaluate equations job")
        } else {
            println("Did not cancel the evaluate equations job")
        }

        // now load the model of each object
        for (element in viewModel.diagramObjects.iterator()) {
            val diagramObject = element.value
            loadGlb(diagramObject)
        }

        // re-evaluate equations to diagram poses if the previous job was canceled
        if (lastJobExists == true) {
            val times = mainViewModel.times
            val coordinates = mainViewModel.coords
            if (times != null && coordinates != null) {
                viewModel.evaluateEquations(times, coordinates, onComplete = {
                    println("Completed Equation Evaluation After Loading GLB's")
                })
            }
        }
    }

    // update the play icon
    private fun updatePlayIcon() {
        // set the indicated icon
        if (mainViewModel.canGenerateEquations == false || mainViewModel.canSimulate == false) {
            playIconId = R.drawable.ic_baseline_play_disabled_24
        } else if (!mainViewModel.eomIsValid) {
            playIconId = R.drawable.ic_baseline_hourglass_top_24
        } else if (mainViewModel.eomIsValid && !mainViewModel.hasBeenSimulated) {
            playIconId = R.drawable.ic_baseline_hourglass_bottom_24
        } else if (mainViewModel.hasBeenSimulated && !animationIsRunning) {
            playIconId = R.drawable.ic_baseline_play_arrow_24
        } else if (mainViewModel.hasBeenSimulated && animationIsRunning) {
            playIconId = R.drawable.ic_baseline_pause_24
        } else {
            playIconId = R.drawable.ic_baseline_hourglass_empty_24
        }
        // run in UI Thread
        mActivity?.runOnUiThread {
            //play icon goes on left
            play.setCompoundDrawablesWithIntrinsicBounds(playIconId, 0, 0, 0)
            // Play is enabled only after a simulation.
            play.isEnabled = mainViewModel.hasBeenSimulated
            val workInProgress = mainViewModel.workInProgress
            progress.visibility = if (workInProgress) View.VISIBLE else View.INVISIBLE
            if(!mainViewModel.workInProgress){
                updateStatusTextToLastTime()
            } else {
                val statusWorkInProgress = if (mainViewModel.eomIsValid)
                    "Simulating ..."
                else {
                    "Generating EOM ..."
                }
                statusText.text = statusWorkInProgress
            }
        }
    }

    // create an object in the UI thread
    private fun createDiagram() {
        // The manipulator must exist before the viewer, because it is passed in.
        updateCameraManipulator()
        // get modelViewer object
        modelViewer = MyModelViewer(
            surfaceView, manipulator = cameraManipulator
        )
        // set the surface view Listener
        surfaceView.setOnTouchListener(modelViewer)

        // apply the environment in the UI thread, where the models are loaded with the same engine
        lifecycleScope.launch(Dispatchers.Main) {
            // load the lights and skybox
            loadEnvironment("venetian_crossroads_2k")

            // set clear color
            val color = if (mActivity?.nightMode == true) 0.0f else 1.0f
            // This solid-color skybox replaces the one loadEnvironment just set, so only the
            // indirect light from the environment files stays in use.
            modelViewer.scene.skybox = Skybox.Builder().color(
                color, color, color, 1.0f
            ).build(modelViewer.engine)

            // mark the model viewer as ready
            viewModel.modelViewerIsReady.postValue(true)

            val timer = Timer()
            val delay = 2000L // delay in milliseconds
            // The timer task runs off the main thread two seconds after the environment is ready,
            // and then ends the timer's thread.
            timer.schedule(timerTask {
                animateOutPreparingView()
                timer.cancel()
            }, delay)
        }
    }

    fun animateOutPreparingView() {
        // Fragment.getResources throws IllegalStateException once the fragment is detached, which
        // can happen before the timer fires.
        try {
            // fade out the preparing text
            preparing.animate()
                .alpha(0f)
                .setDuration(resources.getInteger(android.R.integer.config_longAnimTime).toLong())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        preparing.visibility = View.GONE
                    }
                })
        } catch (e: Exception) {
            println("TODO: more robust fix java.lang.IllegalStateException: Fragment DiagramFragment{e2e1913} (abb44e1d-6391-4e11-b9a3-72b5222dd7a0) not attached to a context.")
            e.printStackTrace()
        }


    }

    private fun updateCameraManipulator() {
        println("CAMERA: Getting default positions")
        val target = viewModel.defaultTargetPosition()
        val home = viewModel.defaultOrbitHomePosition()
        cameraManipulator = Manipulator.Builder().targetPosition(
            target[0], target[1], target[2]
        ).orbitHomePosition(
            home[0], home[1], home[2]
        ).upVector(
            viewModel.upward[0].toFloat(),
            viewModel.upward[1].toFloat(),
            viewModel.upward[2].toFloat()
        ).viewport(
            surfaceView.width, surfaceView.height
        ).build(Manipulator.Mode.ORBIT)
        // restore the saved camera view
        viewModel.bookmark?.let { cameraManipulator.jumpToBookmark(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_diagram_zoom_in -> {
                zoomIn()
            }
            R.id.action_diagram_zoom_out -> {
                zoomOut()
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun updateStatusTextToLastTime() {
        statusText.text = String.format(
            "%4.2f / %4.2f", lastRenderedTime ?: 0.0, viewModel.settings.time_duration
        )
    }

    private fun zoomIn() : Boolean {
        if (this::cameraManipulator.isInitialized) {
            // A negative scroll moves toward the target. The step scales with the model's
            // approximate size.
            cameraManipulator.scroll(0, 0, -50.0f * viewModel.settings.approximate_size.toFloat())
        }
        // Returns false so the item click is not reported as consumed.
        return false
    }

    private fun zoomOut(): Boolean {
        if (this::cameraManipulator.isInitialized) {
            cameraManipulator.scroll(0, 0, 50.0f * viewModel.settings.approximate_size.toFloat())
        }
        return false
    }
    override fun onResume() {
        super.onResume()
        // Removed in onPause, so the loop runs only while the fragment is resumed.
        choreographer.postFrameCallback(frameCallback)
    }

    override fun onPause() {
        super.onPause()
        choreographer.removeFrameCallback(frameCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        println("DiagramFragment onDestroy")
        // save camera bookmark for next time
        if (this::cameraManipulator.isInitialized) {
            // The camera position is kept in the shared view model so updateCameraManipulator can
            // restore it.
            viewModel.bookmark =cameraManipulator.currentBookmark
        }
        // adView is assigned only on the ad path that builds it in code.
        if (this::adView.isInitialized) {
            adView.destroy()
        }
        // on recreated, start from where we left off
        viewModel.animationStartFromTime = viewModel.animationTime
        choreographer.removeFrameCallback(frameCallback)
    }

    private fun loadGlb(diagramObject: DiagramObject, destroy: Boolean = false) {
        mActivity?.let {
            // Each object's model is read from models/<glbName>.glb.
            val buffer = it.readAsset("models/${diagramObject.glbName}.glb")
            modelViewer.loadModelGlb(buffer, diagramObject, destroy)
        }
    }

    private fun loadEnvironment(ibl: String, lightIntensity: Float = 20000f) {
        // create an indirect light object and set it
        mActivity?.let {
            // The light and skybox files are read from envs/<ibl>/<ibl>_ibl.ktx and
            // envs/<ibl>/<ibl>_skybox.ktx.
            var buffer = it.readAsset("envs/$ibl/${ibl}_ibl.ktx")
            val indirectLight = KTXLoader.createIndirectLight(modelViewer.engine, buffer)
            indirectLight.setIntensity(lightIntensity)
            modelViewer.scene.indirectLight = indirectLight

            // create a skybox from file and set it
            buffer = it.readAsset("envs/$ibl/${ibl}_skybox.ktx")
            val skybox = KTXLoader.createSkybox(modelViewer.engine, buffer)
            modelViewer.scene.skybox = skybox
        }
    }
}
