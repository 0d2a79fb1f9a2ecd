/*
 * Shows the export screen inside a fragment by returning a ComposeView whose content is built from
 * the MainViewModel.
 */
package com.garrito.momdyn.ui.export

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.garrito.momdyn.MainViewModel

class ExportFragment : Fragment() {

  /**
   * Scoped to the hosting activity, so this is the same instance other fragments of that activity
   * get.
   */
  private val mainViewModel: MainViewModel by activityViewModels()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = ComposeView(requireContext()).apply {
    setContent {
      ExportComposables(mainViewModel).ExportScreen()
    }
  }
}
