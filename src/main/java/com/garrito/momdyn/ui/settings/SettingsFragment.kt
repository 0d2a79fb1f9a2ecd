/*
 * Shows the mechanism settings as a Compose form and, when the fragment stops, turns the typed
 * text into new settings, applies them to the mechanism, saves, and starts whatever recomputation
 * is needed. Both view models are activity-scoped, so the changes reach state shared with other
 * screens. onCreateView must run before onStop can apply anything.
 */
package com.garrito.momdyn.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.garrito.momdyn.MainViewModel
import com.garrito.momdyn.ui.diagram.DiagramViewModel

class SettingsFragment : Fragment(){
    private val mainViewModel: MainViewModel by activityViewModels()
    private val diagramViewModel: DiagramViewModel by activityViewModels()
    /**
     * Created in onCreateView; its textMap holds the raw field text that onStop reads back.
     */
    private lateinit var settingsComposables: SettingsComposables


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View{

        val settings: MechanismSettings = mainViewModel.settings
        settingsComposables = SettingsComposables(mainViewModel, settings)
        return ComposeView(requireContext()).apply {
            setContent {
                settingsComposables.Inputs("Fragment")
            }
        }
    }

    override fun onStop() {
        super.onStop()
        println("Stopped Settings Fragment")

        // nothing to apply if the settings view was never created
        if(!::settingsComposables.isInitialized){
            return
        }

        val rawInput = settingsComposables.textMap
        val proposedSettings = MechanismSettings(rawInput)
        val currentSettings = mainViewModel.settings

        // Unchanged input leaves the mechanism, the saved file and the action count untouched.
        if(proposedSettings.isEqualTo(currentSettings)){
            println("New settings are same as old settings, exiting")
            return
        }

        val mechanism = mainViewModel.mechanism
        // Without a mechanism the new settings are discarded, and nothing is saved.
        if(mechanism == null) return

        proposedSettings.applyToMechanism(mechanism)

        diagramViewModel.settings = mainViewModel.settings

        // save before doing anything else
        mainViewModel.saveWorkingFile()
        // A size change restarts the diagram: its bookmark and clock are reset before it is
        // rebuilt.
        if(proposedSettings.approximate_size != currentSettings.approximate_size){
            println("Approximate size changed, resetting diagram")
            diagramViewModel.resetBookmarkAndClock()
            diagramViewModel.buildMechanism(mechanism)
        }


        // Here we have different levels of recomputation
        if(!mainViewModel.eomIsValid){
            mainViewModel.canGenerateEquations = null
            mainViewModel.generateEom{
                println("Generated EOM after updating settings")
            }
        }
        else if(!mainViewModel.hasBeenSimulated){
            mainViewModel.canSimulate = null
            // Marking the diagram not ready makes the simulate callback rebuild it unless it was
            // marked ready in the meantime.
            diagramViewModel.mechanismIsReady.value = false
            diagramViewModel.equationsAreEvaluated = false
            mainViewModel.simulate{
                println("Simulated after settings update")
                if(diagramViewModel.mechanismIsReady.value == false){
                    diagramViewModel.buildMechanism(mechanism)
                }
            }
        }


        // Counted only when the settings were applied, whichever recomputation branch ran.
        mainViewModel.incrementActions()
    }
}
