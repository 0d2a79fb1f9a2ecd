/*
 * Subclasses ComponentFragment, passing "Sensors" through the named components constructor
 * parameter.
 */
package com.garrito.momdyn.ui.component

class SensorsFragment : ComponentFragment(components = "Sensors")
