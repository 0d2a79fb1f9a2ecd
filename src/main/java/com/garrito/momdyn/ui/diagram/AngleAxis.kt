/*
 * Holds a rotation as an angle about an axis vector, both mutable.
 */
package com.garrito.momdyn.ui.diagram

import com.google.android.filament.utils.Float3

data class AngleAxis (
    var angle: Float,
    var axis: Float3
)
