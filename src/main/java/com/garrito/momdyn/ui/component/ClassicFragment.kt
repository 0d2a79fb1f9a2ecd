package com.garrito.momdyn.ui.component

/**
 * Passes "Classic" as the title to ComponentFragment; the class adds nothing else.
 */
class ClassicFragment : ComponentFragment("Classic")
