/*
 * Builds the report screen: it inflates a layout, fills its ComposeView with tabs from
 * ReportComposables, and adds a Facebook banner ad when the main view model enables ads. The tabs
 * get both activity-scoped view models, so they share state with the rest of the activity. Each
 * view creation makes a new banner, and onDestroy releases the last one.
 */
package com.garrito.momdyn.ui.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.garrito.momdyn.MainViewModel
import com.garrito.momdyn.R
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

class ReportFragment : Fragment() {

    /**
     * Both view models come from the activity, so they outlive this fragment's views.
     */
    private val viewModel: ReportViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()
    private lateinit var composeView: ComposeView
    private lateinit var reportComposables: ReportComposables
    /**
     * Set only when ads are shown, so every use checks isInitialized first.
     */
    private lateinit var adView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_report, container, false)
        composeView = rootView.findViewById(R.id.reportComposeView)
        // A new ReportComposables is made each time the view is created.
        reportComposables = ReportComposables(mainViewModel, viewModel)
        composeView.setContent {
            reportComposables.Tabs()
        }
        //add banner ad when ads are enabled
        if (mainViewModel.SHOW_ADS) {
            // Tablets get the 90dp-high banner, other devices the 50dp one. The banner of an earlier
            // view is destroyed first.
            if (this::adView.isInitialized) adView.destroy()
            adView = AdView(
                requireContext(),
                if (mainViewModel.USE_TEST_AD) "IMG_16_9_APP_INSTALL#YOUR_PLACEMENT_ID"
                else "YOUR_PLACEMENT_ID",
                if (mainViewModel.isTablet) AdSize.BANNER_HEIGHT_90 else AdSize.BANNER_HEIGHT_50
            )
            val adContainer = rootView.findViewById<FrameLayout>(R.id.ad_view_container)
            // The banner is attached to the layout's container before loadAd starts fetching.
            adContainer.addView(adView)
            adView.loadAd()
        }
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this guard, a run with ads off would throw on the unset lateinit field.
        if (this::adView.isInitialized) {
            adView.destroy()
        }
    }
}
