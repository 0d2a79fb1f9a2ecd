package com.garrito.momdyn.ui.component

/**
 * Passes "Bodies" as the title to ComponentFragment; the class adds nothing else.
 */
class BodiesFragment : ComponentFragment("Bodies")
