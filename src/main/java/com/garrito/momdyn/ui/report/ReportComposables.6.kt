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
import androidx.compose.ui.unit.dp

class ReportComposables {

    // Lays out the points of the mechanism with their position,
    // velocity and acceleration vectors.
    @Composable
    fun Points() {
        val mechanism = mainViewModel.mechanism
        val frameList = mechanism?.callAttr("frame_list")?.asList()
        // The first frame is treated as the inertial frame. A null mechanism or frame list leaves
        // this null, but an empty frame list makes get(0) throw.
        val inertial = frameList?.get(0)

        MaterialTheme {

            Column (modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {

                Header(header = "Points")

                Column(
                    modifier = Modifier
                        .padding(12.dp)
                        .verticalScroll(rememberScrollState())
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start

                ) {

                    val kinematicEquations = mainViewModel.mechanism?.get("kinematic_equations_solved_for_user_specified_speeds")
                    val speeds = mainViewModel.mechanism?.get("derivative_of_kd_solved")
                    val pointList = mainViewModel.mechanism?.callAttr("point_list")?.asList()

                    if (pointList != null) {
                        if (pointList.isNotEmpty()) {

                            for (p in pointList) {

                                SubHeader(subHeader = p["key"].toString())

                                mainViewModel.mechanism?.let { mechanism ->
                                    // print a description of the point
                                    Content(content = PointDescription(mechanism, p))
                                }

                                // The point keyed "origin" gets only its subheader and
                                // description, with no position, velocity or acceleration rows.
                                if (p["key"].toString() != "origin") {

                                    // the python display string for the point name
                                    val pointName = p["name"].toString()

                                    // Position is measured from the first entry of the point list,
                                    // whatever its key. That entry is not necessarily the point
                                    // keyed "origin".
                                    val position = p.callAttr("pos_from", pointList[0])
                                    var velocity = p.callAttr("vel", inertial)
                                    var acceleration = p.callAttr("acc", inertial)

                                    // converts the velocity and acceleration states to
                                    // velocity and acceleration through subbing the kinematic equations
                                    if (kinematicEquations != null && speeds != null) {
                                        velocity = velocity.callAttr("subs", kinematicEquations)
                                        // Speeds are substituted before the kinematic equations,
                                        // so any terms the first substitution brings in are also
                                        // rewritten by the second; swapping the order would leave
                                        // those terms in the displayed acceleration.
                                        acceleration = acceleration.callAttr("subs", speeds).callAttr("subs", kinematicEquations)
                                    }

                                    Content(content = "The position vector for $pointName is")

                                    EquationAsRow("{r}_{$pointName}", mspretty(position))

                                    Content(content = "Expressed in the inertial frame")

                                    // A value stored in viewModel.position for this exact point
                                    // object takes precedence over the freshly computed matrix. A
                                    // stored null entry suppresses the row below.
                                    val displayedPosition =
                                        if (viewModel.position.keys.contains(p)) { viewModel.position[p] }
                                        else { position.callAttr("to_matrix", inertial) }

                                    if (displayedPosition != null) {
                                        EquationAsRow(leftHandSide = "{r}_{$pointName}", rightHandSide = displayedPosition)
                                    }

                                    Content(content = "The velocity vector for $pointName is")

                                    EquationAsRow("{v}_{$pointName}", mspretty(velocity))

                                    Content(content = "Expressed in the inertial frame")

                                    val displayedVelocity =
                                        if (viewModel.velocity.keys.contains(p)) { viewModel.velocity[p] }
                                        else { velocity.callAttr("to_matrix", inertial) }

                                    if (displayedVelocity != null) {
                                        EquationAsRow(leftHandSide ="{v}_{$pointName}", rightHandSide = displayedVelocity)
                                    }

                                    Content(content = "The acceleration vector for $pointName is")

                                    EquationAsRow("{a}_{$pointName}", mspretty(acceleration))

                                    Content(content = "Expressed in the inertial frame")

                                    val displayedAcceleration =
                                        if (viewModel.acceleration.keys.contains(p)) { viewModel.acceleration[p] }
                                        else { acceleration.callAttr("to_matrix", inertial) }

                                    if (displayedAcceleration != null) {
                                        EquationAsRow(leftHandSide = "{a}_{$pointName}", rightHandSide = displayedAcceleration)
                                    }

                                }
                            }
                            // The end spacer is added only when at least one point was listed.
                            EndSpacer()
                        }
                    }

                }

            }

        }

    }
}
