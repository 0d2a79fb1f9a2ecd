/*
 * Bundles a translation, an angle about an axis and a scale sx, all mutable.
 */
package com.garrito.momdyn.ui.diagram

import com.google.android.filament.utils.Float3

data class VectorTransforms (
    var translate: Float3,
    var angle: Float,
    var axis: Float3,
    var sx: Float
)
