/*
 * Renders a tabbed report of a mechanism model that lives in Python, reaching that model through
 * Chaquopy. Each page reads entries from mainViewModel.mechanism or calls methods on it, then
 * turns the symbolic results into display strings with the Python modules "printing", "mechanism"
 * and "descriptions". equationLabel converts those strings into AnnotatedStrings whose [sub] and
 * [sup] markers become subscript and superscript spans. Matrices come either as numpy-like
 * objects, read through tolist and shape, or as ready grids of AnnotatedStrings, and Matrix draws
 * both between bracket lines. Matrices and plots already stored in viewModel are used in place of
 * recomputing them, and all colours come from themeColors, which follows the system dark theme.
 */
package com.garrito.momdyn.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrito.momdyn.MainViewModel
import com.garrito.momdyn.R
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.rememberPagerState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.verticalScroll
import com.garrito.momdyn.ui.niceNumber
import androidx.compose.foundation.Image
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Colors
import androidx.compose.material.Divider
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.ui.unit.Dp

/**
 * Holds the Python handle and the cached "printing" module shared by the formatting helpers below.
 * mainViewModel supplies the mechanism and the eomIsValid and hasBeenSimulated flags. viewModel
 * supplies cached matrices and plot bitmaps, and a new ReportViewModel is created when none is
 * passed in.
 */
class ReportComposables(
    var mainViewModel: MainViewModel,
    var viewModel: ReportViewModel = ReportViewModel()
) {

    /**
     * Chaquopy's Python.getInstance expects the interpreter to have been started already, so this
     * class can only be built after that start-up has happened.
     */
    private val py = Python.getInstance()
    /**
     * The module is loaded once, when the object is built. A failed import is logged and leaves
     * null, so msprint and equationLabel can retry the import later instead of failing for good.
     */
    private var printing = try{
        py.getModule("printing")
    } catch(e:Exception){
        e.printStackTrace()
        null
    }

    /**
     * Uses the cached module when there is one. Otherwise it imports "printing" again, stores it
     * in the field for later calls, and returns obj.toString() if that import or the call fails.
     * An exception thrown by callAttr on an already cached module is not caught here and reaches
     * the caller.
     */
    private fun msprint(obj: PyObject): String{
        return if (printing != null) printing?.callAttr("msprint",obj).toString() else try{
            val printing = py.getModule("printing")
            this.printing = printing
            printing.callAttr("msprint",obj).toString()
        }catch(e:Exception){
            e.printStackTrace()
            obj.toString()
        }
    }
    /**
     * Imports "mechanism" on every call and passes along the mechanism's "sub_list" entry, or null
     * when there is no mechanism. The result is the pretty string that the String overload of
     * EquationAsRow shows as a single line of text.
     */
    private fun mspretty(obj:PyObject): String{
        return py.getModule("mechanism")
            .callAttr(
                "mspretty",
                obj,
                mainViewModel.mechanism?.get("sub_list")
            ).toString()
    }
    /**
     * serif picks the script span styles that set FontFamily.Serif. Labels built through the
     * PyObject overload pass false, so their script spans inherit the surrounding font family.
     */
    @Composable
    private fun equationLabel(s:String, serif:Boolean=true): AnnotatedString{
        // If the module is missing or eqn_label throws, the module is reloaded, cached and called
        // once more. If that also fails, the raw label s is shown.
        val strLabel = try{ printing!!.callAttr("eqn_label",s).toString() }catch(e:Exception){
            try{
                val printing = py.getModule("printing")
                this.printing = printing
                printing.callAttr("eqn_label",s).toString()
            }catch(e:Exception){
                e.printStackTrace()
                s
            }
        }
        // Text between [sub] markers is set as subscript, text between [sup] markers as superscript
        return buildAnnotatedString {
            // Splitting on both markers alternates the pieces: even indices are plain text and odd
            // indices are subscript, and each even piece is split again for [sup]. For example,
            // "a[sup]2[/sup]x[sub]1[/sub]" gives the pieces "a[sup]2[/sup]x", "1" and "", and the
            // first piece becomes "a", superscript "2" and "x". Markers nested inside a subscript
            // piece are appended as literal text.
            strLabel.split("[sub]","[/sub]").forEachIndexed {i0,s0->
                if (i0%2==0){
                    s0.split("[sup]","[/sup]").forEachIndexed {i1,s1->
                        if (i1%2==0){
                            append(s1)
                        } else{
                            // serif selects the serif script styles. The PyObject overload passes
                            // false to keep the default family.
                            withStyle(if (serif)scriptStyleSuper else scriptStyleSuperNormie ){
                                append(s1)
                            }
                        }
                    }
                }
                else{
                    withStyle(if (serif)scriptStyleSub else scriptStyleSubNormie){
                        append(s0)
                    }
                }
            }
    }
    }
    /**
     * Asks "printing" for eqn_label of obj and passes the resulting string to the String overload,
     * which sends it through eqn_label a second time. When the module is not loaded,
     * obj.toString() is used instead, and an exception from the cached module reaches the caller.
     */
    @Composable
    private fun equationLabel(obj: PyObject): AnnotatedString{
        return equationLabel(printing?.callAttr("eqn_label",obj)?.toString() ?: obj.toString(),false)
    }
    /**
     * The four script styles all shrink text to 12 sp and shift its baseline. The Serif pair fixes
     * the font family, while the Normie pair keeps whatever family the enclosing Text uses.
     */
    private val scriptStyleSuperNormie = SpanStyle(
        fontSize = 12.sp,
        baselineShift = BaselineShift.Superscript
    )
    private val scriptStyleSuper = SpanStyle(
        fontSize = 12.sp,
        fontFamily = FontFamily.Serif,
        baselineShift = BaselineShift.Superscript
    )

    private val scriptStyleSubNormie = SpanStyle(
        fontSize = 12.sp,
        baselineShift = BaselineShift.Subscript
    )
    private val scriptStyleSub = SpanStyle(
        fontSize = 12.sp,
        fontFamily = FontFamily.Serif,
        baselineShift = BaselineShift.Subscript
    )
    /**
     * Horizontal length of the short top and bottom strokes that MatrixCap draws at each bracket
     * corner.
     */
    private val capWidth = 8.dp
    @OptIn(ExperimentalPagerApi::class)
    @Composable
    fun Tabs() {
        // Each title is paired with its tab icon. The position in this array is the page index, so
        // the order must match the when branches in the pager below.
        val tabData = arrayOf(
            "Symbols" to R.drawable.ic_baseline_hdr_auto_24,
            "Frames" to R.drawable.axis,
            "Points" to R.drawable.ic_baseline_circle_24,
            "Bodies" to R.drawable.cube,
            "Loads" to R.drawable.hammer,
            "Equations" to R.drawable.equal,
            "Plots" to R.drawable.chart_bell_curve
        )
        // The same pager state drives both the TabRow and the HorizontalPager, so swiping a page
        // and selecting a tab stay in step.
        val pagerState = rememberPagerState()
        val scope = rememberCoroutineScope()

        Column {
            // selectedTabIndex follows pagerState.currentPage, so the tab indicator also moves
            // when the user swipes between pages.
            TabRow(
                selectedTabIndex = pagerState.currentPage,
                backgroundColor = themeColors().surface,
                contentColor = colorResource(id = R.color.indigo_500)
            ) {
                // TabsContent returns a composable function, and the trailing () calls it inside
                // the TabRow's content scope. The pager state and coroutine scope are handed to it
                // along with the titles.
                TabsContent(tabData, this@ReportComposables, pagerState, scope)()
            }

            // One page per tab, so the else branch is never reached.
            HorizontalPager(
                count = tabData.size,
                state = pagerState
            ) { page ->
                when (page) {
                    // Page indices 0 to 6 line up one to one with the titles in tabData.
                    0 -> Symbols()
                    1-> Frames()
                    2-> Points()
                    3-> Bodies()
                    4-> Loads()
                    5->Equations()
                    6-> Plots()
                    else -> {

                    }
                }
            }
        }
    }

    @Composable
    fun Header(header:String) {
        // Page title, centred across the full width and drawn with the h5 style in the theme's
        // primary colour.
        Text(
            text = header,
            modifier = Modifier.fillMaxWidth(),
            color = themeColors().primary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.h5
        )
    }

    // Composables that draw section headers, body text and equation rows of a report.

    @Composable
    fun SubHeader(subHeader: String) {
        // Section heading drawn in h6 with the theme's secondary colour. Its 4 dp start inset
        // matches the padding used by Content.
        Text(
            text = subHeader,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            style = MaterialTheme.typography.h6,
            color = themeColors().secondary
        )
    }

    @Composable
    fun SubSubHeader(subSubHeader: String) {
        // Bold item heading in the default text style for plain strings, for example a particle
        // name.
        Text(
            text = subSubHeader,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            color = themeColors().onBackground,
            fontWeight = FontWeight.Bold
        )

    }

    @Composable
    fun SubSubHeader(subSubHeader: AnnotatedString) {
        // Same item heading as the String overload, but it keeps the script spans of labels
        // already converted by equationLabel.
        Text(
            text = subSubHeader,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            color = themeColors().onBackground,
            fontWeight = FontWeight.Bold
        )

    }

    @Composable
    fun Content(content: String) {
        // Body text drawn in the serif family with 4 dp padding on every side.
        Text(
            text = content,
            modifier = Modifier.padding(4.dp),
            color = themeColors().onBackground,
            fontFamily = FontFamily.Serif,
            style = MaterialTheme.typography.body1
        )
    }

    @Composable
    fun Content(content: AnnotatedString) {
        // AnnotatedString version of Content. Span styles that set their own family, such as the
        // Serif script styles, override the serif family given here.
        Text(
            text = content,
            modifier = Modifier.padding(4.dp),
            color = themeColors().onBackground,
            fontFamily = FontFamily.Serif,
            style = MaterialTheme.typography.body1
        )
    }

    @Composable
    // Shows the leftHandSide label and the rightHandSide matrix in one horizontally scrollable row
    fun EquationAsRow(leftHandSide: String, rightHandSide: PyObject) {
        // The row scrolls horizontally, so a matrix wider than the screen can be scrolled into
        // view instead of being squeezed.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label goes through equationLabel with two leading spaces and a trailing " =", so
            // markers such as {r}_{A} in leftHandSide are styled the same way as other labels.
            Content(equationLabel("  $leftHandSide ="))
            Matrix(rightHandSide)
        }
    }

    @Composable
    // Shows the leftHandSide label and the rightHandSide matrix in one horizontally scrollable row
    fun EquationAsRow(leftHandSide: String, rightHandSide: Array<Array<AnnotatedString?>>, rows: Int, cols: Int) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Content(equationLabel("  $leftHandSide ="))
            Matrix(rightHandSide, rows, cols)
        }
    }


    /**
     * Unlike the other two overloads, the value is joined into the same string as the label, so it
     * is drawn as one Text and any [sub] or [sup] markers in rightHandSide are styled as well.
     */
    @Composable
    fun EquationAsRow(leftHandSide: String, rightHandSide: String) {
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            Text(equationLabel("  $leftHandSide = $rightHandSide"), modifier = Modifier.padding(4.dp).wrapContentWidth(), style = MaterialTheme.typography.body1, color = themeColors().onBackground, fontFamily = FontFamily.Serif)
        }
    }

    // Required key may not be present in Mechanism Python dictionary
    @Composable
    fun ContentFromPythonDict(dictKey: String, header: String) {
        // Nothing is drawn when the mechanism is null, the entry is absent, or the entry is an
        // empty map, so the header never appears above an empty section.
        mainViewModel.mechanism?.get(dictKey)?.asMap()?.let {
            if (it.isNotEmpty()) {
                SubHeader(subHeader = header)
                for (value in it.values) {
                    // Each value of the map contributes its "plain_string" entry, converted
                    // through the PyObject overload of equationLabel. Values without that entry
                    // are skipped.
                    value["plain_string"]?.let { plainString ->
                        Content(equationLabel(plainString))
                    }
                }
            }
        }
    }

    @Composable
    fun ContentFromPythonList(listKey: String, header: String) {
        // The descriptions module is imported on every composition. A failed import is logged and
        // treated as having no descriptions.
        val module: PyObject? = try {
            py.getModule("descriptions")
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // get_state_descriptions receives the whole mechanism and the list key, for example
        // "generalized_speeds". A failure is logged and hides the section instead of breaking the
        // page.
        val stateDescriptions: List<PyObject>? = try {
            module?.callAttr("get_state_descriptions", mainViewModel.mechanism, listKey)?.asList()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // The header is drawn only when at least one description exists, which matches
        // ContentFromPythonDict.
        if (stateDescriptions != null && stateDescriptions.isNotEmpty()) {
            SubHeader(subHeader = header)
            for (stateDescription in stateDescriptions) {
                Content(equationLabel(stateDescription))
            }
        }
    }

    @Composable
    fun EndSpacer() {
        // Adds 90 dp of blank space at the end of a scrolling column, below the last section.
        Spacer(Modifier.height(90.dp))
    }


    // Lists the constants, generalized coordinates and generalized speeds read from Python.
    @Composable
    fun Symbols() {
        // The wrapper keeps the default Material theme, and colours are still taken from
        // themeColors explicitly by each text composable.
        MaterialTheme {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Header(header = "Symbols")
                // Only this inner column scrolls, so the header above stays in place while the
                // content moves.
                Column(
                    modifier = Modifier
                        .padding(12.dp)
                        .verticalScroll(rememberScrollState())
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The "p" entry holds the constants, and each constant is shown through its
                    // plain_string form.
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
                    EndSpacer()
                }
            }
        }
    }

    @Composable
    fun FrameDescription(mechanism: PyObject, frame: PyObject): AnnotatedString {
        // No exception handling is used here, so a missing module or a failing
        // get_frame_description propagates out of the page composable.
        val description :String = py.getModule("descriptions")
            .callAttr("get_frame_description",
                mechanism,
                frame
            ).toString()

        return equationLabel(
            description
        )
    }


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
                Column(
                    modifier = Modifier
                        .padding(12.dp)
                        .verticalScroll(rememberScrollState())
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The first frame in this list serves as the reference frame for every
                    // direction cosine matrix and angular velocity on this page.
                    val frames = mainViewModel.mechanism?.callAttr("frame_list")?.asList()
                    if (!frames.isNullOrEmpty()) {
                        for (frame in frames) {
                            // key heads the section and is compared with "inertial". name is
                            // placed inside the {..} markers of the equation labels.
                            val key = frame["key"].toString()
                            val name = frame["name"].toString()

                            SubHeader(key)

                            // The description is drawn for every frame, including the inertial
                            // one.
                            mainViewModel.mechanism?.let { Content(FrameDescription(it, frame)) }

                            // The inertial frame gets only its heading and description, because
                            // relating it to itself adds nothing.
                            if (key != "inertial") {
                                Content("The direction cosine matrix for the $name frame, ")
                                // A cached matrix is used whenever the frame has an entry, even a null one
                                val dcm = if (frame in viewModel.dcm.keys) viewModel.dcm[frame] else frame.callAttr("dcm", frames[0])
                                dcm?.let { EquationAsRow("[R]_{$name}", it) }
                                Content("The angular velocity for the $name frame,")
                                // The angular velocity is never cached and is rebuilt on every
                                // composition from ang_vel_in relative to the first frame, then
                                // formatted by mspretty.
                                val omega = frame.callAttr("ang_vel_in", frames[0])
                                Content(
                                    equationLabel(
                                        "  {ω}_{$name} = ${mspretty(omega)}",
                                    )
                                )

                            }
                        }
                        // The end spacer sits inside the non-empty branch, so a mechanism without
                        // frames shows only the page header.
                        EndSpacer()
                    }
                }
            }
        }
    }



    // Lays out the points of the mechanism with their position,
    // velocity and acceleration vectors.
    @Composable
    fun Points() {
        // inertial is the first frame of the mechanism and is used as the frame for every
        // velocity, acceleration and to_matrix call below.
        val mechanism = mainViewModel.mechanism
        val frameList = mechanism?.callAttr("frame_list")?.asList()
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

                    // These two entries are substitution maps. Only when both are present are
                    // velocity and acceleration rewritten through them.
                    val kinematicEquations = mainViewModel.mechanism?.get("kinematic_equations_solved_for_user_specified_speeds")
                    val speeds = mainViewModel.mechanism?.get("derivative_of_kd_solved")
                    // The first point in this list is the reference for every position vector, and
                    // the point keyed "origin" is skipped.
                    val pointList = mainViewModel.mechanism?.callAttr("point_list")?.asList()

                    if (pointList != null) {
                        if (pointList.isNotEmpty()) {

                            for (p in pointList) {

                                SubHeader(subHeader = p["key"].toString())

                                mainViewModel.mechanism?.let { mechanism ->
                                    // print a description of the point
                                    Content(content = PointDescription(mechanism, p))
                                }

                                // Skipping the origin point avoids showing a position, velocity
                                // and acceleration measured from itself.
                                if (p["key"].toString() != "origin") {

                                    // the python display string for the point name
                                    val pointName = p["name"].toString()

                                    // The position is measured from the first listed point, while
                                    // velocity and acceleration are taken in the inertial frame.
                                    val position = p.callAttr("pos_from", pointList[0])
                                    var velocity = p.callAttr("vel", inertial)
                                    var acceleration = p.callAttr("acc", inertial)

                                    // converts the velocity and acceleration states to
                                    // velocity and acceleration through subbing the kinematic equations
                                    if (kinematicEquations != null && speeds != null) {
                                        velocity = velocity.callAttr("subs", kinematicEquations)
                                        // The speeds map is applied before the kinematic
                                        // equations, so any terms the first substitution
                                        // introduces are also rewritten by the second.
                                        acceleration = acceleration.callAttr("subs", speeds).callAttr("subs", kinematicEquations)
                                    }

                                    Content(content = "The position vector for $pointName is")

                                    // A string right-hand side selects the EquationAsRow overload
                                    // that shows label and value as a single line of text.
                                    EquationAsRow("{r}_{$pointName}", mspretty(position))

                                    Content(content = "Expressed in the inertial frame")

                                    // A cached matrix from viewModel is preferred. As with the
                                    // frames, a point stored with a null value shows nothing here.
                                    val displayedPosition =
                                        if (viewModel.position.keys.contains(p)) { viewModel.position[p] }
                                        else { position.callAttr("to_matrix", inertial) }

                                    if (displayedPosition != null) {
                                        EquationAsRow(leftHandSide = "{r}_{$pointName}", rightHandSide = displayedPosition)
                                    }

                                    Content(content = "The velocity vector for $pointName is")

                                    EquationAsRow("{v}_{$pointName}", mspretty(velocity))

                                    Content(content = "Expressed in the inertial frame")

                                    // Same cache rule as the position, applied to the velocity
                                    // after the optional substitution.
                                    val displayedVelocity =
                                        if (viewModel.velocity.keys.contains(p)) { viewModel.velocity[p] }
                                        else { velocity.callAttr("to_matrix", inertial) }

                                    if (displayedVelocity != null) {
                                        EquationAsRow(leftHandSide ="{v}_{$pointName}", rightHandSide = displayedVelocity)
                                    }

                                    Content(content = "The acceleration vector for $pointName is")

                                    EquationAsRow("{a}_{$pointName}", mspretty(acceleration))

                                    Content(content = "Expressed in the inertial frame")

                                    // Same cache rule again. When the mechanism has no cached
                                    // entry, the substituted acceleration is expanded in the
                                    // inertial frame.
                                    val displayedAcceleration =
                                        if (viewModel.acceleration.keys.contains(p)) { viewModel.acceleration[p] }
                                        else { acceleration.callAttr("to_matrix", inertial) }

                                    if (displayedAcceleration != null) {
                                        EquationAsRow(leftHandSide = "{a}_{$pointName}", rightHandSide = displayedAcceleration)
                                    }

                                }
                            }
                            // Reached only when at least one point exists.
                            EndSpacer()
                        }
                    }

                }

            }

        }

    }


    // Report section listing the particles, general rigid bodies and solid bodies
    // of the mechanism, with their descriptions, masses and inertia equations.
    @Composable
    fun Bodies() {
        // inertial and origin are the first frame and the first point. Only the solid-body section
        // uses them, as the reference for the center-of-mass position and velocity.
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
                val scrollState = rememberScrollState()
                Column(
                    Modifier
                        .padding(12.dp)
                        .verticalScroll(scrollState)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    // bodies_dict supplies the counts and name lists. bodies is its map view and
                    // is used to look up each body's entry by its name object.
                    val bodies_dict =
                        mainViewModel.mechanism?.get("bodies_dict")
                    val bodies =
                        bodies_dict?.asMap()
                    // Stands in for any inertia component that is missing, so the tensor shows 0
                    // in that cell instead of an empty gap.
                    val nullValueString = AnnotatedString("0")

                    // List Particles
                    val numParticles = bodies_dict?.get("num_particles")?.toInt()
                        ?: 0
                    if (numParticles > 0) {
                        SubHeader("Particles")
                        val particleNames: MutableList<PyObject>? =
                            bodies_dict?.get("particle_names")?.asList()
                        if (particleNames != null) {
                            // Each name heads its own item. The matching body entry provides only
                            // a description, drawn through equationLabel.
                            for (name in particleNames) {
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

                    // Same count-then-list pattern as particles, read from
                    // num_general_rigid_bodies and general_rigid_body_names.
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
                                // Only the text up to the first "frame." is kept, and the suffix
                                // is added back. For example, "Body B fixed in frame. Extra" is
                                // shown as "Body B fixed in frame.".
                                val bodyDescriptionList =
                                    rigidBody?.get("description").toString()
                                        .split("frame.")
                                // The guard avoids showing "null" text, which toString would
                                // produce when the description is missing.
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
                                // The mass symbol becomes the label and its "value" entry is
                                // formatted with niceNumber. The row is skipped when there is no
                                // value.
                                val mass = rigidBody?.get("mass")
                                val massValue = mass?.get("value")
                                if (massValue != null) {
                                    EquationAsRow(
                                        mass.toString(),
                                        niceNumber(massValue)
                                    )
                                }

                                // The six components are read once and reused. In the tensor
                                // below, ixy fills (0,1) and (1,0), izx fills (0,2) and (2,0), and
                                // iyz fills (1,2) and (2,1), so the grid is symmetric, and each
                                // missing component shows as 0.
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

                                // ref_frame is interpolated directly into the sentence, so its
                                // string form appears as written by Python.
                                Content(
                                    equationLabel(
                                        "and its inertia tensor, given in the ${rigidBody?.get("ref_frame")}" +
                                                " frame and evaluated about its center of gravity, is"
                                    )
                                )
                                // A fixed 3 by 3 grid, drawn through the AnnotatedString overload
                                // of Matrix.
                                EquationAsRow(
                                    "[I]_{${name}}",
                                    tensor,
                                    3,
                                    3
                                )
                                Content("where")

                                // The numeric rows follow the order xx, yy, zz, xy, yz, zx. Each
                                // one appears only when its component has a "value" entry.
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
                    // Solid bodies come as a list of objects rather than as names plus a
                    // dictionary, so each element is queried directly.
                    if (numSolidBodies > 0) {
                        SubHeader("Solid Bodies")
                        val rigidBodies: MutableList<PyObject>? =
                            bodies_dict?.get("solid_bodies")
                                ?.asList()
                        if (rigidBodies != null) {
                            for (rigidBody in rigidBodies) {
                                // A body without a name gets no heading, but its description and
                                // equations are still drawn.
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
                                // mass() gives the symbol used as the label. mass(false) gives an
                                // expression string in which "pi" is rewritten as π.
                                val mass =
                                    rigidBody?.callAttr("mass")
                                val pretty = rigidBody?.callAttr("mass", false).toString().replace("pi", "π")
                                val massValue = rigidBody.get("mass_value")
                                // The row reads "mass = expression = number", with the number
                                // taken from the body's mass_value entry through niceNumber.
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
                                // The diagonal cells come from the ixx, iyy and izz methods, and
                                // the off-diagonal cells are the constant 0. A diagonal method
                                // returning null leaves a blank cell, because Matrix skips null
                                // entries.
                                EquationAsRow(
                                    "[I]_{${rigidBody.get("name")}}",
                                    tensor,
                                    3,
                                    3
                                )
                                Content("where")

                                // For each suffix, three things are fetched. For "yy" these are
                                // iyy() for the symbol, iyy(false, true) for the expression and
                                // the iyy_value entry for the number, and they are shown as
                                // "symbol = expression = number".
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

                                // The center of mass position is measured from the first point,
                                // and its velocity is taken in the first frame.
                                val masscenter =
                                    rigidBody.get("masscenter")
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
                                // Each vector row is drawn only when masscenter exists, while the
                                // lead-in sentences above them are drawn in either case.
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

                    // This spacer is outside every section check, so the page always ends with it,
                    // even when it has no bodies.
                    EndSpacer()
                }
            }
        }
    }


    /**
     * This class builds the report screens from the mechanism held by mainViewModel.
     */
    // The Loads screen lists the joint loads and the user-defined loads of the mechanism.
    @Composable
    fun Loads() {
        MaterialTheme {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Header(header = "Loads")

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

                        // The "load" entry is a list of pairs, and the first element of pairs 0
                        // and 1 names the two points that receive the force.
                        @Composable
                        fun PrismaticJoint(item: PyObject) {
                            SubSubHeader(subSubHeader = "Prismatic joint ${item["name"]}")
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
                        // Only joints of these types can be listed, and only when they carry
                        // stiffness or damping.
                        val types: Array<String> = arrayOf("prismatic", "revolute")
                        // Joints of these types keep flag false and are never listed.
                        val noLoads: Array<String> = arrayOf("planar", "free motion")

                        // The joints entry is read twice, once for this emptiness test and once
                        // for the loop. The !! is reached only after the test shows the entry is
                        // present.
                        if (!mainViewModel.mechanism?.get("joints")?.asMap().isNullOrEmpty()) {

                            mainViewModel.mechanism?.get("joints")!!.asMap().forEach {
                                // next line for easier access
                                val joint = it.value
                                var flag = false
                                if (joint["type"].toString() in types) {
                                    // A joint qualifies when either parameter prints as something
                                    // other than 0. For example, k = 0 and c = b gives "b", so the
                                    // joint is listed.
                                    if (joint["k"].toString() != "0" || joint["c"].toString() != "0")
                                        flag = true
                                } else if (joint["type"].toString() in noLoads) {
                                    flag = false        // this is default
                                }
                                // headerShown ensures that "Joint Loads" appears once, just above
                                // the first joint that qualifies, and never when no joint
                                // qualifies.
                                if (flag && !headerShown) {    // if first joint with loads
                                    SubHeader(subHeader = "Joint Loads")
                                    headerShown = true
                                }
                                // actually print
                                if (flag) {
                                    // Chooses the layout by type string. Types not named in the
                                    // branches draw nothing.
                                    when (joint["type"].toString()) {
                                        "prismatic" -> { PrismaticJoint(item = joint) }
                                        "revolute" -> {RevoluteJoint(item = joint)}
                                        "planar" -> {PlanarJoint(item = joint)}
                                        "free motion" -> {FreeMotionJoint(item = joint)}
                                        else -> {}
                                    }
                                }
                            }
                        }
                    }

                    // local function UDefinedLoads() to set up and print user-defined loads
                    @Composable
                    fun UDefinedLoads() {
                        // The whole section, including its end spacer, is skipped when loads_dict
                        // is absent or empty.
                        if (!mainViewModel.mechanism?.get("loads_dict")?.asMap().isNullOrEmpty()) {
                            SubHeader(subHeader = "User-Defined Loads")
                            mainViewModel.mechanism?.get("loads_dict")?.asMap()?.forEach {
                                // The load's name is the key's string form, and its description is
                                // the value's "description" entry.
                                SubSubHeader(subSubHeader = "${it.key}") // load name
                                Content(content = "${it.value["description"]}")
                                // Parameters are read from the value and skipped when they print
                                // as 0 or null. The null check runs before v!! is dereferenced,
                                // which keeps the !! from failing on a missing parameter.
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
                                // Force, moment, type and vector are looked up on the map key
                                // itself, not on the value. A missing entry skips its line.
                                it.key["force"]?.let { force ->
                                    Content(content = equationLabel("Force = ${mspretty(force)}"))
                                }
                                it.key["moment"]?.let { moment ->
                                    Content(content = equationLabel("Moment = ${mspretty(moment)}"))
                                }
                                // if type is Force
                                if ("${it.key["type"]}".contains("Force")) {
                                    it.key["vector"]?.let { vector ->
                                        Content(content = equationLabel("Vector = ${mspretty(vector)}"))
                                    }
                                }
                            }

                            EndSpacer()
                        }

                    }

                    // print joint loads, then user-defined loads
                    JointLoads()
                    // Joint loads are drawn before user-defined loads, inside the same scrolling
                    // column.
                    UDefinedLoads()
                }
            }
        }
    }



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
                    // Nothing but a notice is shown until mainViewModel marks the equations of
                    // motion as valid.
                    if (mainViewModel.eomIsValid) {
                        SubHeader("Kinematic Equations")
                        Content("The derivatives with respect to time of the generalized coordinates, \u03B4{q}/\u03B4t, are")
                        // kindiffdict maps each coordinate derivative to its expression. Each pair
                        // becomes one "lhs = rhs" text row formatted by msprint.
                        val kindiffs = mainViewModel.mechanism?.get("kane")?.callAttr("kindiffdict")?.asMap()
                        kindiffs?.forEach { (dq, u) ->
                            EquationAsRow(msprint(dq), msprint(u))
                        }

                        SubHeader("Mass Matrix")
                        Content("The left hand side of the equations is formed by multiplying the mass matrix [M] by the derivatives with respect to time of the generalized speeds, \u03B4{s}/\u03B4t, where")
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Content("  [M] =")
                            // The mass matrix goes through Matrix(PyObject), which needs it to
                            // support tolist and a two-element shape.
                            val mass = mainViewModel.mechanism?.get("mass_matrix")
                            mass?.let { Matrix(it) }
                        }
                        val speedsList = mainViewModel.mechanism?.get("generalized_speeds")?.asList()
                        speedsList?.let {
                            // Builds an n by 1 column with one cell per generalized speed. For
                            // example, three speeds give a 3 by 1 grid whose cells are each speed
                            // followed by a prime mark.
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
                            // The forcing vector is drawn with the same PyObject matrix path as
                            // the mass matrix.
                            val forcing = mainViewModel.mechanism?.get("forcing")
                            forcing?.let { Matrix(it) }
                        }
                        EndSpacer()
                    } else Content("Equations of motion have not yet been generated.")
                }
            }
        }
    }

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
                    // The plots are shown only after a simulation has run, and a notice is shown
                    // otherwise.
                    if (mainViewModel.hasBeenSimulated) {
                        // The coordinate plot is drawn before the speed plot, and a null bitmap is
                        // simply skipped.
                        mapOf(
                            "Generalized Coordinates" to viewModel.coordPlot,
                            "Generalized Speeds" to viewModel.speedPlot
                        ) .forEach { (title, plot) ->
                            plot?.let { Image(bitmap = it.asImageBitmap(), contentDescription = title) }
                        }
                        // Every sensor plot is drawn in list order, and none are drawn when the
                        // list is null.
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
        // tolist turns the matrix into nested lists, one inner list per row.
        val mat = matrix.callAttr("tolist").asList()
        // The numpy array's "shape" attribute holds (rows, cols)
        val shape = matrix["shape"]?.asList()
        // Both sizes are parsed from the string form of the shape entries. For example, a shape of
        // (3, 1) gives rows = 3 and cols = 1.
        val rows = shape?.get(0).toString().toInt()
        val cols = shape?.get(1).toString().toInt()
        // Builds one row of placeholder cells, rebuilt only when the column count changes
        val rowFactory = remember(cols) { MatrixAsArrayFactory(cols) }
        // Each call to rowFactory returns a new array, so every row is its own array and filling one
        // row never touches another.
        val annotatedStringMatrix = Array(rows) { rowFactory(it) }
        // Fills the grid cell by cell with equationLabel(PyObject), indexing by row and then
        // column.
        mat.forEachIndexed { row, cellSeries ->
            cellSeries.asList().forEachIndexed { col, cell ->
                annotatedStringMatrix[row][col] = equationLabel(cell)
            }
        }
        // Hands the finished grid to the AnnotatedString overload, which does the drawing.
        Matrix(annotatedStringMatrix, rows, cols)
    }

    // Composables that draw the report matrix, its bracket sides and caps,
    // and the theme colours they use.
    @Composable
    fun Matrix(
        matrix: Array<Array<AnnotatedString?>>,
        rows: Int,
        cols: Int
    ) {
        // IntrinsicSize.Min gives the row a measured height, so children using fillMaxHeight, such
        // as the bracket sides and entry columns, stretch to the tallest column instead of an
        // unbounded height.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .padding(12.dp)
                .wrapContentWidth()
                .height(IntrinsicSize.Min)
        ) {
            // opening side (vertical line)
            MatrixSide()
            // Drawn right after the side line, so the opening bracket reads as a vertical line
            // followed by its top and bottom strokes.
            MatrixCap()
            // matrix entries organized vertically in columns
            repeat(cols) { c ->
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .fillMaxHeight()
                ) {
                    // Entries are laid out column by column. weight(1f) gives each non-null entry
                    // an equal share of the column height, so rows line up across columns when
                    // every cell is filled.
                    repeat(rows) { r ->
                        // empty cells are skipped
                        val entry = matrix[r][c]
                        if (entry != null) {
                            Text(
                                text = entry,
                                fontFamily = FontFamily.Serif,
                                style = MaterialTheme.typography.body1,
                                color = themeColors().onBackground,
                                modifier = Modifier
                                    .padding(4.dp)
                                    .wrapContentWidth()
                                    .weight(1f)
                            )
                        }
                    }
                }
            }
            // closing side (vertical line)
            MatrixCap()
            // The closing cap comes before its side line, mirroring the opening bracket.
            MatrixSide()
        }
    }

    @Composable
    fun MatrixSide() {
        // A 1 dp wide line that takes the full height of the matrix row.
        Divider(
            color = themeColors().onBackground,
            modifier = Modifier
                .fillMaxHeight()
                .width(1.dp)
        )
    }

    @Composable
    fun MatrixCap() {
        // A top stroke and a bottom stroke separated by a spacer with weight(1f), which takes
        // whatever height remains between the two strokes.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
        ) {
            Divider(
                color = themeColors().onBackground,
                modifier = Modifier
                    .width(capWidth)
                    .height(1.dp)
            )
            Spacer(
                Modifier
                    .width(capWidth)
                    .weight(1f))
            Divider(
                color = themeColors().onBackground,
                modifier = Modifier
                    .width(capWidth)
                    .height(1.dp)
            )
        }
    }

    /**
     * Builds a new Colors set from colour resources on every call, choosing the dark or light
     * variant from the system setting. Slots that are not set here keep the defaults of darkColors
     * or lightColors.
     */
    @Composable
    fun themeColors(): Colors =
        if (isSystemInDarkTheme()) {
            darkColors(
                primary = colorResource(R.color.pink_200),
                primaryVariant = colorResource(R.color.pink_500),
                secondary = colorResource(R.color.green_200),
                secondaryVariant = colorResource(R.color.green_500),
                surface = colorResource(R.color.gray_900),
            )
        } else {
            lightColors(
                primary = colorResource(R.color.pink_500),
                primaryVariant = colorResource(R.color.pink_700),
                secondary = colorResource(R.color.green_500),
                secondaryVariant = colorResource(R.color.green_700),
                surface = colorResource(R.color.gray_50),
            )
        }

}
