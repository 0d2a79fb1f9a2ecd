package com.garrito.momdyn.ui.report

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.chaquo.python.PyObject
import java.util.AbstractMap

class ReportComposables(
    val mainViewModel: MainViewModel,
    val viewModel: ReportViewModel
) {
    @Composable
    fun Plots() {
        MaterialTheme {
            Column(modifier = Modifier.fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                Header("Plots")
                Column(
                    modifier = Modifier.padding(12.dp).verticalScroll(rememberScrollState())
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Before a simulation run no plot is drawn, only the notice below.
                    if (mainViewModel.hasBeenSimulated) {
                        // A plot that is still null is skipped rather than drawn empty.
                        mapOf(
                            "Generalized Coordinates" to viewModel.coordPlot,
                            "Generalized Speeds" to viewModel.speedPlot
                        ) .forEach { (title, plot) ->
                            plot?.let { Image(bitmap = it.asImageBitmap(), contentDescription = title) }
                        }
                        viewModel.sensorPlots?.forEach { plot ->
                            Image(bitmap = plot.asImageBitmap(), contentDescription = "Sensor Plot")
                        }
                        EndSpacer()
                    } else Content("The mechanism has not yet been simulated.")
                }
            }
        }
    }
    @Composable
    fun Matrix(matrix: PyObject) {
        val mat = matrix.callAttr("tolist").asList()
        // The numpy array's "shape" attribute holds (rows, cols)
        val shape = ((matrix as AbstractMap<*, *>)["shape"] as PyObject?)?.asList()
        // Expects a two-dimensional array: each shape entry is parsed through its string form, and
        // a one-dimensional shape has no second entry to read.
        val rows = shape?.get(0).toString().toInt()
        val cols = shape?.get(1).toString().toInt()
        // Builds one row of placeholder cells, rebuilt only when the column count changes
        val trigger = remember(cols) { { _: Int -> Array(cols) { AnnotatedString("") } } }
        // Each call to trigger returns a new array, so every row is its own array and filling one
        // row never touches another.
        val annotatedStringMatrix = Array(rows) { trigger(it) }
        // The nesting from tolist() follows the same rows and columns as shape, so every cell
        // index fits the grid.
        mat.forEachIndexed { row, cellSeries ->
            cellSeries.asList().forEachIndexed { col, cell ->
                annotatedStringMatrix[row][col] = equationLabel(cell)
            }
        }
        Matrix(annotatedStringMatrix, rows, cols)
    }
}
