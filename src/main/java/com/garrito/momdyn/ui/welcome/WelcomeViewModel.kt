/*
 * Keeps the tip pager's page across WelcomeFragment views. Zero is the first tip.
 */
package com.garrito.momdyn.ui.welcome

import androidx.lifecycle.ViewModel

class WelcomeViewModel : ViewModel() {
    var tipPosition: Int = 0

}
