/*
 * Hosts the Compose welcome screen in a ComposeView and builds a new WelcomeComposable from both
 * activity-scoped view models each time the view is created. On detach it copies the tip pager's
 * current page into WelcomeViewModel.tipPosition. The next WelcomeComposable passes that value to
 * rememberPagerState as the starting page.
 */
package com.garrito.momdyn.ui.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.garrito.momdyn.MainViewModel

class WelcomeFragment : Fragment() {

    private val mainViewModel: MainViewModel by activityViewModels()
    private val viewModel: WelcomeViewModel by activityViewModels()

    lateinit var welcomeComposable: WelcomeComposable

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = ComposeView(requireContext())

        welcomeComposable = WelcomeComposable(mainViewModel, viewModel)

        view.apply {
            setContent {
                welcomeComposable.Screen()
            }
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // onDetach can come without onCreateView having run.
        if(!::welcomeComposable.isInitialized) {
            return
        }
        // pagerState is assigned only once Tips composes.
        if (welcomeComposable.pagerStateIsInitialized) {
            viewModel.tipPosition = welcomeComposable.pagerState.currentPage
        }
    }
}
