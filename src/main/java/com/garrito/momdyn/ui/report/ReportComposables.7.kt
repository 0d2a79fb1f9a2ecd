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
import com.garrito.momdyn.MainViewModel
import com.garrito.momdyn.ui.niceNumber
import com.chaquo.python.PyObject

internal class ReportComposables {
    /**
     * This must be assigned before Bodies() runs; reading a lateinit property before assignment
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mainViewModel: MainViewModel

    // Report section listing the particles, general rigid bodies and solid bodies
    // of the mechanism, with their descriptions, masses and inertia equations.
    @Composable
    fun Bodies() {
        // The first entry of frame_list is taken as the inertial frame, and the first entry of
        // point_list as the origin. Solid-body velocities are computed in this frame and positions
        // from this point. Both are null when there is no mechanism.
        val inertial = mainViewModel.mechanism?.callAttr("frame_list")
            ?.asList()?.get(0)
        val origin = mainViewModel.mechanism?.callAttr("point_list")
            ?.asList()?.get(0)

        MaterialTheme {
            Column(
                Modifier.fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Header("Bodies")
                // This is remembered so that the scroll position survives recomposition of the
                // report.
                val scrollState = rememberScrollState()
                Column(
                    Modifier
                        .padding(12.dp)
                        .verticalScroll(scrollState)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    val bodies_dict =
                        mainViewModel.mechanism?.get("bodies_dict")
                    val bodies =
                        bodies_dict?.asMap()
                    // This stands in for any missing or null entry, and fills the fixed
                    // off-diagonal cells of solid-body tensors.
                    val nullValueString = AnnotatedString("0")

                    // List Particles
                    val numParticles = bodies_dict?.get("num_particles")?.toInt()
                        ?: 0
                    // A section is drawn only when its count is positive, and a missing count
                    // counts as 0. If the count is positive but the name list is absent, only the
                    // subheader appears.
                    if (numParticles > 0) {
                        SubHeader("Particles")
                        val particleNames: MutableList<PyObject>? =
                            bodies_dict?.get("particle_names")?.asList()
                        if (particleNames != null) {
                            for (name in particleNames) {
                                // Names are looked up in bodies_dict itself, so each name listed
                                // in particle_names must also be a key of that dict. An unmatched
                                // name shows its header with no description.
                                val particle =
                                    bodies?.get(name)
                                SubSubHeader(name.toString())
                                particle?.get("description")?.let {
                                    Content(
                                        equationLabel(
                                            it
                                        ) ?: nullValueString
                                    )
                                }

                            }
                        }
                    }

                    val numRigidBodies =
                        bodies_dict?.get("num_general_rigid_bodies")?.toInt()
                            ?: 0
                    if (numRigidBodies > 0) {
                        SubHeader("General Rigid Bodies")
                        val rigidBodyNames: MutableList<PyObject>? =
                            bodies_dict?.get("general_rigid_body_names")?.asList()
                        if (rigidBodyNames != null) {
                            for (name in rigidBodyNames) {
                                val rigidBody =
                                    bodies?.get(name)
                                SubSubHeader(equationLabel(name))
                                // split always returns at least one element, so index 0 never
                                // throws. Only the text up to the first "frame." is shown, with
                                // "frame." put back. For example, "Rod fixed in the B frame.
                                // Uniform." shows "Rod fixed in the B frame.".
                                val bodyDescriptionList =
                                    rigidBody?.get("description").toString()
                                        .split("frame.")
                                if (rigidBody?.get("description") != null) {
                                    Content(
                                        equationLabel(
                                            "${bodyDescriptionList[0]}frame.",
                                        ) // 0 equal description
                                    )
                                }


                                Content(
                                    equationLabel(
                                        "The mass of the ${name} is"
                                    )
                                )
                                // The mass row appears only when the mass entry carries a "value".
                                // The symbol comes from the entry's string form, and the number
                                // comes from niceNumber.
                                val mass = rigidBody?.get("mass")
                                val massValue = mass?.get("value")
                                if (massValue != null) {
                                    EquationAsRow(
                                        mass.toString(),
                                        niceNumber(massValue)
                                    )
                                }

                                val ixx = rigidBody?.get("ixx")
                                val iyy = rigidBody?.get("iyy")
                                val izz = rigidBody?.get("izz")
                                val ixy = rigidBody?.get("ixy")
                                val iyz = rigidBody?.get("iyz")
                                val izx = rigidBody?.get("izx")

//                                  Ixx -Ixy -Ixz    ii ij ik
//                        [I] =    -Ixy  Iyy -Iyz =  ij jj jk
//                                 -Izx -Izy  Izz    ki jk kk

                                val tensor: Array<Array<AnnotatedString?>> =
                                    arrayOf(
                                        arrayOf(
                                            if (ixx == null) nullValueString else equationLabel(
                                                ixx
                                            ) ?: nullValueString,
                                            if (ixy == null) nullValueString else (equationLabel(
                                                ixy,
                                            ))
                                                ?: nullValueString,
                                            if (izx
                                                == null
                                            ) nullValueString else (equationLabel(
                                                izx,
                                            ) ?: nullValueString),
                                        ),
                                        arrayOf(
                                            if (ixy == null) nullValueString else (equationLabel(
                                                ixy,
                                            )
                                                ?: nullValueString),
                                            if (iyy
                                                == null
                                            ) nullValueString else (equationLabel(
                                                iyy,
                                            ) ?: nullValueString),
                                            if (iyz
                                                == null
                                            ) nullValueString else (equationLabel(
                                                iyz,
                                            ) ?: nullValueString),
                                        ),
                                        arrayOf(
                                            if (izx
                                                == null
                                            ) nullValueString else (equationLabel(
                                                izx,
                                            )
                                                ?: nullValueString),
                                            if (iyz
                                                == null
                                            ) nullValueString else (equationLabel(
                                                iyz,
                                            ) ?: nullValueString),
                                            if (izz
                                                == null
                                            ) nullValueString else (equationLabel(
                                                izz,
                                            ) ?: nullValueString),
                                        ),
                                    )

                                Content(
                                    equationLabel(
                                        "and its inertia tensor, given in the ${rigidBody?.get("ref_frame")}" +
                                                " frame and evaluated about its center of gravity, is"
                                    )
                                )
                                EquationAsRow(
                                    "[I]_{${name}}",
                                    tensor,
                                    3,
                                    3
                                )
                                Content("where")

                                // Numeric rows follow the order xx, yy, zz, xy, yz, zx. A
                                // component without a "value" is left out of this list, though it
                                // still appears symbolically in the tensor.
                                val ixxValue = ixx?.get("value")
                                if (ixxValue != null) {
                                    EquationAsRow(
                                        ixx.toString(),
                                        niceNumber(ixxValue)
                                    )
                                }

                                val iyyValue = iyy?.get("value")
                                if (iyyValue != null) {
                                    EquationAsRow(
                                        iyy.toString(),
                                        niceNumber(iyyValue)
                                    )
                                }

                                val izzValue = izz?.get("value")
                                if (izzValue != null) {
                                    EquationAsRow(
                                        izz.toString(),
                                        niceNumber(izzValue)
                                    )
                                }


                                val ixyValue = ixy?.get("value")
                                if (ixyValue != null) {
                                    EquationAsRow(
                                        ixy.toString(),
                                        niceNumber(ixyValue)
                                    )
                                }

                                val iyzValue = iyz?.get("value")
                                if (iyzValue != null) {
                                    EquationAsRow(
                                        iyz.toString(),
                                        niceNumber(iyzValue)
                                    )
                                }

                                val izxValue = izx?.get("value")
                                if (izxValue != null) {
                                    EquationAsRow(
                                        izx.toString(),
                                        niceNumber(izxValue)
                                    )
                                }

                            }
                        }

                    }

                    // List Solid Bodies
                    val numSolidBodies =
                        bodies_dict?.get("num_solid_bodies")?.toInt() ?: 0
                    if (numSolidBodies > 0) {
                        SubHeader("Solid Bodies")
                        // Unlike general rigid bodies, solid bodies come as a list of objects
                        // rather than names keyed into bodies_dict. Each object supplies its own
                        // name, mass and inertia through attributes and method calls.
                        val rigidBodies: MutableList<PyObject>? =
                            bodies_dict?.get("solid_bodies")
                                ?.asList()
                        if (rigidBodies != null) {
                            for (rigidBody in rigidBodies) {
                                val name = rigidBody.get("name")
                                if (name != null) {
                                    SubSubHeader(equationLabel(name))
                                }
                                val description = rigidBody?.get("description")
                                if (description != null) {
                                    Content(
                                        equationLabel(
                                            description
                                        )
                                    )
                                }

                                Content(
                                    equationLabel(
                                        "The ${rigidBody.get("name")} mass is calculated from its dimensions and mass density, such that"
                                    )
                                )
                                // mass() gives the symbol, and mass(false) gives the expression in
                                // terms of dimensions and density. Every occurrence of the
                                // substring "pi" in that text becomes "π".
                                val mass =
                                    rigidBody?.callAttr("mass")
                                val pretty = rigidBody?.callAttr("mass", false).toString().replace("pi", "π")
                                val massValue = rigidBody.get("mass_value")
                                // pretty is always a non-null String, since a null call result
                                // turns into the text "null". In practice, only massValue decides
                                // whether this row is drawn.
                                if (pretty != null && massValue != null) {
                                    EquationAsRow(
                                        mass.toString(),
                                        pretty + " = " +
                                            niceNumber(massValue)
                                    )
                                }

                                Content(
                                    equationLabel(
                                        "and its inertia tensor, given in the ${
                                            rigidBody.get(
                                                "ref_frame"
                                            )
                                        }" +
                                                " frame and evaluated about its center of gravity, is"
                                    )
                                )

//                 Ixx -Ixy -Ixz    ii ij ik         0,0 0,1 0,2
//                [I] =    -Ixy  Iyy -Iyz =  ij jj jk = 1,0 1,1 1,2
//                -Izx -Izy  Izz    ki jk kk         2,0 2,1 2,2

                                // NOTE Currently hardcoded for solid blocks (0,0 1,1 2,2)
                                val tensor: Array<Array<AnnotatedString?>> =
                                    arrayOf(
                                        arrayOf(
                                            rigidBody?.callAttr("ixx")?.let { equationLabel(it) },
                                            nullValueString,
                                            nullValueString
                                        ),
                                        arrayOf(
                                            nullValueString,
                                            rigidBody?.callAttr("iyy")?.let { equationLabel(it) },
                                            nullValueString
                                        ),
                                        arrayOf(
                                            nullValueString,
                                            nullValueString,
                                            rigidBody?.callAttr("izz")?.let { equationLabel(it) }
                                        )
                                    )
                                EquationAsRow(
                                    "[I]_{${rigidBody.get("name")}}",
                                    tensor,
                                    3,
                                    3
                                )
                                Content("where")

                                // For each axis, i<axis>() gives the symbol and i<axis>(false,
                                // true) gives the expanded expression. The number is read from the
                                // attribute i<axis>_value, such as ixx_value for "xx". A row is
                                // drawn only when all three are present.
                                listOf(
                                    "xx",
                                    "yy",
                                    "zz",
                                ).forEach {
                                    val i = rigidBody?.callAttr("i$it")
                                    val ixi =
                                        rigidBody?.callAttr(
                                            "i$it",
                                            false,
                                            true
                                        ).toString().replace("pi", "π")
                                    val iValue =
                                        rigidBody.get("i${it}_value")
                                    if (i != null && ixi != null && iValue != null) {
                                        EquationAsRow(
                                            i.toString(),
                                            ixi + " = " +
                                                niceNumber(iValue)
                                        )
                                    }
                                }

                                val masscenter =
                                    rigidBody.get("masscenter")
                                // The position is measured from the origin chosen at the top of
                                // this method, and the velocity is taken in the inertial frame
                                // chosen there. Both vectors are null when the body has no
                                // masscenter.
                                val positionVector =
                                    masscenter?.callAttr(
                                        "pos_from",
                                        origin
                                    )
                                val velocityVector =
                                    masscenter?.callAttr("vel", inertial)
                                Content(
                                    equationLabel(
                                        "The position vector for the ${rigidBody.get("name")} center of gravity is"
                                    )
                                )
                                // The lead-in sentence above is always shown, but the vector row
                                // is shown only when a vector was obtained.
                                if (positionVector != null)
                                    EquationAsRow(
                                        "{r}_{${rigidBody.get("name")}}",
                                        mspretty(positionVector)
                                    )
                                Content("and the velocity vector")
                                if (velocityVector != null)
                                    EquationAsRow(
                                        "{v}_{${rigidBody.get("name")}}",
                                        mspretty(velocityVector)
                                    )
                            }
                        }
                    }

                    // This closes the scrolling column, after all three sections.
                    EndSpacer()
                }
            }
        }
    }

}
