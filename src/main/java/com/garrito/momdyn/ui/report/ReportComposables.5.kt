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

class ReportComposables(private val py: Python) {

    @Composable
    fun PointDescription(mechanism: PyObject, point: PyObject): AnnotatedString =
        equationLabel(py.getModule("descriptions").callAttr("get_point_description", mechanism, point).toString())

    @Composable
    fun Frames() {
        MaterialTheme {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Header("Frames")
                // Only this inner column scrolls, so the "Frames" header stays in place.
                Column(
                    modifier = Modifier
                        .padding(12.dp)
                        .verticalScroll(rememberScrollState())
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Frames is null when no mechanism is set, and then nothing below the header
                    // is drawn, not even the end spacer.
                    val frames = mainViewModel.mechanism?.callAttr("frame_list")?.asList()
                    if (!frames.isNullOrEmpty()) {
                        for (frame in frames) {
                            val key = frame["key"].toString()
                            val name = frame["name"].toString()

                            SubHeader(key)

                            mainViewModel.mechanism?.let { Content(FrameDescription(it, frame)) }

                            // Frames other than "inertial" are given relative to frames[0], the
                            // first entry in the list.
                            if (key != "inertial") {
                                Content("The direction cosine matrix for the $name frame, ")
                                // A cached matrix is used whenever the frame has an entry, even a null one
                                val dcm = if (frame in viewModel.dcm.keys) viewModel.dcm[frame] else frame.callAttr("dcm", frames[0])
                                // A cached entry holding null leaves the matrix row out.
                                dcm?.let { EquationAsRow("[R]_{$name}", it) }
                                Content("The angular velocity for the $name frame,")
                                // Unlike the matrix, angular velocity is computed fresh on every
                                // composition and never read from a cache.
                                val omega = frame.callAttr("ang_vel_in", frames[0])
                                Content(
                                    equationLabel(
                                        "  {ω}_{$name} = ${mspretty(omega)}",
                                    )
                                )

                            }
                        }
                        EndSpacer()
                    }
                }
            }
        }
    }

}
