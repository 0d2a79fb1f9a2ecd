/*
 * Holds the mechanism settings as LiveData, starting from defaults; only a read-only view is
 * public.
 */
package com.garrito.momdyn.ui.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SettingsViewModel : ViewModel() {
    private val _settings = MutableLiveData<MechanismSettings>().apply {
        value = MechanismSettings()
    }
    val settings: LiveData<MechanismSettings> = _settings
}
