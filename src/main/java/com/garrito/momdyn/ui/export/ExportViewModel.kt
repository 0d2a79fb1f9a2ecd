/*
 * Exposes a fixed placeholder string as read-only LiveData, backed by a private mutable holder set
 * at construction.
 */
package com.garrito.momdyn.ui.export

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ExportViewModel : ViewModel() {

  private val _text = MutableLiveData<String>().apply {
    value = "Here is where I export"
  }
  val text: LiveData<String> = _text
}
