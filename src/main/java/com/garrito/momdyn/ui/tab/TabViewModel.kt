/*
 * Holds the bottom-navigation item id to restore, starting at the welcome tab.
 */
package com.garrito.momdyn.ui.tab

import androidx.lifecycle.ViewModel
import com.garrito.momdyn.R

class TabViewModel : ViewModel() {
    var selectedItem = R.id.nav_welcome
}
