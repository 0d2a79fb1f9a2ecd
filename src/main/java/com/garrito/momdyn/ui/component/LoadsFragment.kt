/*
 * Subclasses ComponentFragment, passing "Loads" through the named components constructor
 * parameter.
 */
package com.garrito.momdyn.ui.component

class LoadsFragment : ComponentFragment(components = "Loads")
