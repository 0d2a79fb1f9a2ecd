/*
 * Holds one text value, set at creation, and exposes it read-only while the mutable LiveData stays
 * private.
 */
package com.garrito.momdyn.ui.component

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ComponentViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "Its a Classic!"
    }
    val text: LiveData<String> = _text
}
