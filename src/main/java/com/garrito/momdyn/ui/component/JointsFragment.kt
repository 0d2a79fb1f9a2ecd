/*
 * Subclasses ComponentFragment, passing the component group name "Joints" to its constructor.
 */
package com.garrito.momdyn.ui.component

class JointsFragment : ComponentFragment("Joints")
