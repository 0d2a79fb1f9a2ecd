package com.garrito.momdyn.ui.report

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.chaquo.python.PyObject

/**
 * Draws report sections from the mechanism held by the view model.
 */
class ReportComposables(val mainViewModel: MainViewModel) {

    // Lays out the equations of motion section of the report: the kinematic
    // equations, the mass matrix with the generalized speed derivatives, and the forcing vector.
    @Composable
    fun Equations() {
        MaterialTheme {
            Column(
                modifier = Modifier.fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Header("Equations of Motion")
                Column(
                    modifier = Modifier
                        .padding(12.dp)
                        .verticalScroll(rememberScrollState())
                        .fillMaxWidth()
                ) {
                    // The mechanism is read only once the view model marks the equations valid.
                    // Otherwise a single placeholder line is shown.
                    if (mainViewModel.eomIsValid) {
                        SubHeader("Kinematic Equations")
                        Content("The derivatives with respect to time of the generalized coordinates, \u03B4{q}/\u03B4t, are")
                        // Each entry pairs a coordinate derivative with its expression. If the
                        // mechanism or its "kane" entry is absent, the rows are skipped without an
                        // error, but the headings still show.
                        val kindiffs = mainViewModel.mechanism?.get("kane")?.callAttr("kindiffdict")?.asMap()
                        kindiffs?.forEach { (dq, u) ->
                            EquationAsRow(msprint(dq), msprint(u))
                        }

                        SubHeader("Mass Matrix")
                        Content("The left hand side of the equations is formed by multiplying the mass matrix [M] by the derivatives with respect to time of the generalized speeds, \u03B4{s}/\u03B4t, where")
                        // Each matrix row has its own sideways scroll state, so a wide matrix is
                        // not clipped at the screen edge.
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Content("  [M] =")
                            val mass = mainViewModel.mechanism?.get("mass_matrix")
                            mass?.let { Matrix(it) }
                        }
                        val speedsList = mainViewModel.mechanism?.get("generalized_speeds")?.asList()
                        // With no speed list, both the "and" line and the speed vector are
                        // omitted.
                        speedsList?.let {
                            // Builds an n-by-1 column of labels, one row per generalized speed
                            // with a prime appended. For example, three speeds give a 3x1 vector.
                            // The slots start null, and every one is filled before Matrix reads
                            // them.
                            val matrix = Array(it.size) { arrayOfNulls<AnnotatedString>(1) }
                            it.forEachIndexed { index, pyObject ->
                                matrix[index][0] = equationLabel("${msprint(pyObject)}\'")
                            }
                            Content("and")
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Content("  \u03B4{s}/\u03B4t =")
                                Matrix(matrix, matrix.size, 1)
                            }
                        }

                        SubHeader("Forcing")
                        Content("The right hand side of the equations is the forcing vector {F}, which is")
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Content("  {F} =")
                            val forcing = mainViewModel.mechanism?.get("forcing")
                            forcing?.let { Matrix(it) }
                        }
                        EndSpacer()
                    } else Content("Equations of motion have not yet been generated.")
                }
            }
        }
    }
}
