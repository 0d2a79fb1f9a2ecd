/*
 * Inflates a layout that holds a nested navigation host and a bottom navigation bar, ties the bar
 * to that host's NavController, and restores the last chosen tab. The chosen item id is kept in an
 * activity-scoped TabViewModel and written back in onDestroy, so it outlives this fragment.
 */
package com.garrito.momdyn.ui.tab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.garrito.momdyn.R
import com.google.android.material.bottomnavigation.BottomNavigationView

class TabFragment : Fragment() {
    /**
     * Scoped to the activity, so the saved tab survives this fragment being destroyed and
     * recreated.
     */
    private val viewModel: TabViewModel by activityViewModels()
    private lateinit var navView: BottomNavigationView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_tab,container,false)

        val navHostFragment =
            view.findViewById<View>(R.id.tab_host_fragment)
        val navController = navHostFragment.findNavController()

        navView = view.findViewById(R.id.bottom_nav_view)
        navView.setupWithNavController(navController)
        // Set after setupWithNavController attaches its listener, so a saved tab that the tab host
        // does not show already is navigated to, not only marked.
        if (navView.selectedItemId != viewModel.selectedItem) navView.selectedItemId = viewModel.selectedItem

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy can run without onCreateView ever having assigned navView.
        if(::navView.isInitialized){
            viewModel.selectedItem = navView.selectedItemId
        }
    }
}
