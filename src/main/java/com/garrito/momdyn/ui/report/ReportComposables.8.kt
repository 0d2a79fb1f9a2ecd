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
import com.chaquo.python.PyObject

/**
 * This class builds the report screens from the mechanism held by mainViewModel.
 */
class ReportComposables(val mainViewModel: MainViewModel) {
    // The Loads screen lists the joint loads and the user-defined loads of the mechanism.
    @Composable
    fun Loads() {
        // The screen is wrapped in MaterialTheme so the header and content helpers pick up theme
        // styling.
        MaterialTheme {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The header sits in the outer column, outside the scrolling area.
                Header(header = "Loads")

                // Only this inner column scrolls, so the "Loads" header above it stays in place.
                Column(
                    modifier = Modifier
                        .padding(12.dp)
                        .verticalScroll(rememberScrollState())
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    /***** Joint loads *****/

                    // local function to print joint loads
                    @Composable
                    fun JointLoads() {

                        @Composable
                        fun PrismaticJoint(item: PyObject) {
                            SubSubHeader(subSubHeader = "Prismatic joint ${item["name"]}")
                            // Each entry of load is read as a pair: element 0 names the point or
                            // frame, and element 1 holds the load. Entries 0 and 1 give the two
                            // points the force acts on.
                            Content(
                                content = equationLabel(
                                    s = "Internal force ${item["force"]?.let { msprint(it) }}" +
                                            " applied to the points ${item["load"]?.asList()?.get(0)?.asList()?.get(0)}" +
                                            " and ${item["load"]?.asList()?.get(1)?.asList()?.get(0)}"
                                )
                            )
                            Content(
                                content = equationLabel(
                                    s = "Vector = ${item["vector"]?.let { mspretty(it) }}"
                                )
                            )

                            // all parameters with nonzero values
                            for ((k, v) in mapOf(
                                "Stiffness" to item["k"],
                                "Damping" to item["c"],
                                "Equilibrium" to item["equilibrium"]
                            )) {
                                // A parameter is skipped only when its Python string form is
                                // exactly "0". The text pairs the symbol with its "value" entry,
                                // so a symbol k1 holding 100 shows as "Stiffness: k1 = 100".
                                if (v.toString() != "0") Content(
                                    content = equationLabel(
                                        s = "$k: $v = ${v?.get("value")}"
                                    )
                                )
                            }
                        }

                        @Composable
                        fun RevoluteJoint(item: PyObject) {
                            SubSubHeader(subSubHeader = "Revolute joint ${item["name"]}")
                            // Entries 0 and 1 of load name the two frames that receive the moment.
                            Content(content = equationLabel(
                                s = "Internal moment ${item["moment"]?.let { msprint(it) }}" +
                                        " applied to the frames ${item["load"]?.asList()?.get(0)?.asList()?.get(0)}" +
                                        " and ${item["load"]?.asList()?.get(1)?.asList()?.get(0)}"
                            ))
                            Content(
                                content = equationLabel(
                                    s = "Vector = ${item["vector"]?.let { mspretty(it) }}"
                                )
                            )

                            // all parameters with nonzero values
                            for ((k, v) in mapOf(
                                "Stiffness" to item["k"],
                                "Damping" to item["c"],
                                "Equilibrium" to item["equilibrium"]
                            )) {
                                // Same rule as the prismatic case: a parameter is hidden only when
                                // its string form is exactly "0".
                                if (v.toString() != "0") Content(
                                    content = equationLabel(
                                        s = "$k: $v = ${v?.get("value")}"
                                    )
                                )
                            }
                        }

                        @Composable
                        fun PlanarJoint(item: PyObject) {
                            SubSubHeader(subSubHeader = "Planar joint ${item["name"]}")
                            Content(
                                content = "Internal force applied to the points ${item["load"]?.asList()?.get(0)?.asList()?.get(0)}" +
                                        " and ${item["load"]?.asList()?.get(1)?.asList()?.get(0)}"
                            )

                            Content(
                                content = equationLabel(
                                    s = "Force = ${item["load"]?.asList()?.get(0)?.asList()?.get(1)?.let { mspretty(it) }}"
                                )
                            )

                            // In this layout entries 2 and 3 of load carry the frames for the
                            // moment, after the two force entries.
                            Content(
                                content = "Internal moment applied to the frames ${item["load"]?.asList()?.get(2)?.asList()?.get(0)}" +
                                        " and ${item["load"]?.asList()?.get(3)?.asList()?.get(0)}"
                            )
                            Content(
                                content = equationLabel(
                                    "Moment = ${item["load"]?.asList()?.get(2)?.asList()?.get(1)}"
                                )
                            )
                        }

                        @Composable
                        fun FreeMotionJoint(item: PyObject) {
                            SubSubHeader(subSubHeader = "Free motion joint ${item["name"]}")
                            Content(
                                content = "Internal force applied to the points ${item["load"]?.asList()?.get(0)?.asList()?.get(0)}" +
                                        " and ${item["load"]?.asList()?.get(1)?.asList()?.get(0)}"
                            )

                            Content(
                                content = equationLabel(
                                    s = "Force = ${item["load"]?.asList()?.get(0)?.asList()?.get(1)?.let { mspretty(it) }}"
                                )
                            )

                            // As with the planar joint, entries 2 and 3 of load name the frames
                            // that receive the moment.
                            Content(
                                content = "Internal moment applied to the frames ${item["load"]?.asList()?.get(2)?.asList()?.get(0)}" +
                                        " and ${item["load"]?.asList()?.get(3)?.asList()?.get(0)}"
                            )
                            Content(
                                content = equationLabel(
                                    "Moment = ${item["load"]?.asList()?.get(2)?.asList()?.get(1)}"
                                )
                            )
                        }

                        // start of L O C A L   F U N C T I O N  JointLoads()
                        var headerShown = false
                        // These two types are the ones checked for stiffness and damping.
                        val types: Array<String> = arrayOf("prismatic", "revolute")
                        val noLoads: Array<String> = arrayOf("planar", "free motion")

                        if (!mainViewModel.mechanism?.get("joints")?.asMap().isNullOrEmpty()) {

                            // The !! holds because the check above guarantees that mechanism and
                            // its joints map are non-null and non-empty.
                            mainViewModel.mechanism?.get("joints")!!.asMap().forEach {
                                // next line for easier access
                                val joint = it.value
                                // flag is reset for each joint, so one joint's result never
                                // carries over to the next.
                                var flag = false
                                if (joint["type"].toString() in types) {
                                    // Only prismatic and revolute joints with a nonzero stiffness
                                    // or damping set flag; every other joint type leaves it false.
                                    if (joint["k"].toString() != "0" || joint["c"].toString() != "0")
                                        flag = true
                                } else if (joint["type"].toString() in noLoads) {
                                    flag = false        // this is default
                                }
                                // The "Joint Loads" heading is emitted once, just before the first
                                // joint that passes the filter. If no joint passes, there is no
                                // heading.
                                if (flag && !headerShown) {    // if first joint with loads
                                    SubHeader(subHeader = "Joint Loads")
                                    headerShown = true
                                }
                                // actually print
                                if (flag) {
                                    // Types not listed here produce no output even when flag is
                                    // set.
                                    when (joint["type"].toString()) {
                                        "prismatic" -> { PrismaticJoint(item = joint!!) }
                                        "revolute" -> {RevoluteJoint(item = joint!!)}
                                        "planar" -> {PlanarJoint(item = joint!!)}
                                        "free motion" -> {FreeMotionJoint(item = joint!!)}
                                        else -> {}
                                    }
                                }
                            }
                        }
                    }

                    // local function UDefinedLoads() to set up and print user-defined loads
                    @Composable
                    fun UDefinedLoads() {
                        // The "User-Defined Loads" section, including its heading and trailing
                        // spacer, appears only when loads_dict is non-empty.
                        if (!mainViewModel.mechanism?.get("loads_dict")?.asMap().isNullOrEmpty()) {
                            SubHeader(subHeader = "User-Defined Loads")
                            mainViewModel.mechanism?.get("loads_dict")?.asMap()?.forEach {
                                SubSubHeader(subSubHeader = "${it.key}") // load name
                                Content(content = "${it.value["description"]}")
                                // Entries whose string form is "0" or "null" are skipped, so the
                                // v!! inside only runs on a present, nonzero parameter.
                                for ((k, v) in mapOf("Stiffness" to it.value["k"],
                                    "Damping" to it.value["c"],
                                    "Equilibrium" to it.value["equilibrium"])){
                                    // only print nonzero items
                                    if (v.toString() !in arrayOf("0", "null")) Content(
                                        content = equationLabel(
                                            s = "$k: $v = ${v!!["value"]}"
                                        )
                                    )
                                }
                                it.key["force"]?.let { it1 ->
                                    Content(content = equationLabel("Force = ${mspretty(it1)}"))
                                }
                                it.key["moment"]?.let { it2 ->
                                    Content(content = equationLabel("Moment = ${mspretty(it2)}"))
                                }
                                // if type is Force
                                if ("${it.key["type"]}".contains("Force")) {
                                    it.key["vector"]?.let { it3 ->
                                        Content(content = equationLabel("Vector = ${mspretty(it3)}"))
                                    }
                                }
                            }

                            // One spacer follows the whole list rather than each load.
                            EndSpacer()
                        }

                    }

                    // print joint loads, then user-defined loads
                    JointLoads()
                    UDefinedLoads()
                }
            }
        }
    }

}
