/*
 * Shows a scrollable Compose menu for one section of components. The section name passed in picks
 * one of the name arrays, and each name in it becomes a Component whose Menu is drawn in a column.
 * Every Component receives the same MainViewModel, which is scoped to the host activity.
 */
package com.garrito.momdyn.ui.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.garrito.momdyn.MainViewModel

open class ComponentFragment (
    private var components: String,

    ) : Fragment() {

    private val mainViewModel: MainViewModel by activityViewModels()


    /**
     * Picked once, when the fragment is built; a name outside the five listed, such as "Misc",
     * falls back to the classic list.
     */
    private val componentsArray: Array<String> = when (components) {
        "Joints" -> jointComponents
        "Classic" -> classicComponents
        "Sensors" -> sensorComponents
        "Loads" -> loadsComponents
        "Bodies" -> bodiesComponents
        else -> classicComponents
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    // Entries keep the array's order, from top to bottom.
                    for (component in componentsArray) {
                        Component(
                            component = component,
                            mainViewModel = mainViewModel
                        ).Menu()
                    }
                }

            }
            contentDescription = "Menu for the $components components"
        }
    }


}
