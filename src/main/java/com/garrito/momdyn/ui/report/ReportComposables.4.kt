package com.garrito.momdyn.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import com.chaquo.python.Python

class ReportComposables {
    /**
     * Python.getInstance() runs when this class is constructed, so the Chaquopy runtime has to be
     * started before any ReportComposables is created.
     */
    private val py = Python.getInstance()

    // Lists the constants, generalized coordinates and generalized speeds read from Python.
    @Composable
    fun Symbols() {
        MaterialTheme {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Header(header = "Symbols")
                // Only this inner column scrolls, so the header above stays fixed while the symbol
                // lists move.
                Column(
                    modifier = Modifier
                        .padding(12.dp)
                        .verticalScroll(rememberScrollState())
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    ContentFromPythonDict(
                        "p",
                        "Constants"
                    )
                    ContentFromPythonList(
                        "generalized_coordinates",
                        "Generalized Coordinates"
                    )
                    ContentFromPythonList(
                        "generalized_speeds",
                        "Generalized Speeds"
                    )
                    // Keeps a spacer after the last list inside the scrolled area.
                    EndSpacer()
                }
            }
        }
    }

    @Composable
    fun FrameDescription(mechanism: PyObject, frame: PyObject): AnnotatedString {
        // The Python call has no remember around it, so it runs again on every recomposition of
        // the caller.
        val descrption :String = py.getModule("descriptions")
            .callAttr("get_frame_description",
                mechanism,
                frame
            ).toString()

        return equationLabel(
            descrption
        )
    }
}
