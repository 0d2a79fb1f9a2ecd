/*
 * Holds the render state of one diagram element (position, per-axis scale and rotation as a
 * direction cosine matrix, quaternion or angle-axis) and refreshes it from Python callables
 * reached through Chaquopy. The secondary constructor chooses which functions of the Python module
 * "diagram" build equations, based on glbName, sets the scales and then evaluates everything once
 * at t = 0. After that, update(t, q) calls the equations directly. update(t, DiagramEvaluation)
 * instead blends precomputed samples between two time indices found by the Python time lookup.
 */
package com.garrito.momdyn.ui.diagram

import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4
import com.google.android.material.math.MathUtils

data class DiagramObject (var glbName: String = "frame-fila",
                          var scaleFactor: Float = 1f,
                          var translate: Float3 = Float3(0f, 0f, 0f),
                          var sx: Float = 1f,
                          var sy: Float = 1f,
                          var sz: Float = 1f,
                          var quaternion: Float4? = null,
                          var dcm: FloatArray? = null,
                          var axis: Float3? = null,
                          var angle: Float? = null,
                          var color: String? = null) {
    // The PyObject that defines how to update the dcm or quaternion
    var dcmEquation: PyObject? = null
    /**
     * Called with (t, q); the result must hold at least three numbers, which become translate.
     */
    var posEquation: PyObject? = null
    /**
     * Returns the angle first, then the axis x, y, z.
     */
    var angleAxisEquation: PyObject? = null
    /**
     * Returns four components, copied in order into a Float4.
     */
    var quaternionEquation: PyObject? = null

    // A general equation object, depending on the type of object, it is interpreted differently
    var equation: PyObject? = null

    /**
     * For vectors this is the string of element 1 of the source list; for every other glbName it
     * is the source PyObject itself.
     */
    var key: Any? = null

    // Modules
    private val py: Python = Python.getInstance()
    private val numpy: PyObject = py.getModule("numpy")
    /**
     * Supplies every equation builder and the time lookup used below.
     */
    private val diagramSupport: PyObject = py.getModule("diagram")

    /**
     * Looked up once per instance; if the module lacks it, the defaults in getTimeIndexAndAmount
     * apply.
     */
    private val timeIndexAndAmount: PyObject? = diagramSupport["time_index_and_amount"]

    data class TimeIndexAndAmount(var startIndex: Int, var stopIndex: Int, var amount: Float)

    /**
     * The Python call gets the sample times and t and is expected to return [start, stop, amount].
     * A missing result or a None element keeps the defaults, so a result of [3, None, 0.25] yields
     * (3, 4, 0.25).
     */
    fun getTimeIndexAndAmount(times: PyObject, t: Float): TimeIndexAndAmount{
        var startIndex = 0
        var stopIndex: Int? = null
        var amount = 0f
        val timeIndexAndAmount = timeIndexAndAmount?.call(times, t)?.asList()

        if (timeIndexAndAmount != null) {
            timeIndexAndAmount[0]?.toInt()?.let { startIndex = it }
        }
        if (timeIndexAndAmount != null) {
            timeIndexAndAmount[1]?.toInt()?.let { stopIndex = it }
        }
        if (timeIndexAndAmount != null) {
            timeIndexAndAmount[2]?.toFloat()?.let { amount = it }
        }
        // Without a stop index, the sample after the start index is used
        return TimeIndexAndAmount(startIndex, stopIndex ?: (startIndex + 1), amount)
    }

    /**
     * Each row of evaluations is one component sampled over time, and the result holds one value
     * per row. For a row [0, 2, 4] with start 1, stop 2 and amount 0.25, the value is 2 + 0.25 ×
     * (4 − 2) = 2.5. A null sample at either index throws.
     */
    private fun interp(startIndex: Int, stopIndex: Int, amount: Float, evaluations: Array<Array<Float?>>): Array<Float>{
        val interpolation = Array(evaluations.size) { 0f }
        for (i in interpolation.indices) interpolation[i] = 0f

        var i = 0
        for (evaluation in evaluations){
            interpolation[i] = MathUtils.lerp(evaluation[startIndex]!!, evaluation[stopIndex]!!, amount)
            i += 1
        }
        return interpolation
    }

    /**
     * Unrecognised glbName values get no equations, so update leaves the constructor defaults in
     * place.
     */
    constructor(pyObject: PyObject, glbName: String, scaleFactor: Float, mechanism: PyObject, q0: PyObject): this(glbName, scaleFactor){
        key = if (glbName == "vector") pyObject.asList()[1].toString() else pyObject
        if (glbName == "frame-fila"){
            posEquation = diagramSupport.callAttr("frame_pos_equation", mechanism, pyObject)
            dcmEquation = diagramSupport.callAttr("frame_dcm_equation", mechanism, pyObject)
        } else if (glbName == "vector"){
            // The source is a list with the vector at index 1 and its application point at index
            // 2.
            val vector = pyObject.asList()[1]
            val point = pyObject.asList()[2]
            equation = diagramSupport.callAttr("vector_equations", mechanism, vector, point)
            // The given scale becomes the thickness (sy, sz) and the overall scale resets to 1,
            // because the length arrives later in sx from the eighth value of the equation result.
            this.scaleFactor = 1f
            sy = scaleFactor
            sz = scaleFactor
        } else if (glbName == "point"){
            equation = diagramSupport.callAttr("point_pos_equation", mechanism, pyObject)
        } else if (glbName == "particle"){
            equation = diagramSupport.callAttr("point_pos_equation", mechanism, pyObject["point"])
        } else if (glbName == "diamond") { //rigid-body
            val generalRigidBodyEquations = diagramSupport.callAttr("general_rigid_body_equations", mechanism, pyObject)
            posEquation = generalRigidBodyEquations?.get("pos_equation")
            dcmEquation = generalRigidBodyEquations?.get("dcm_equation")

            // Expects three lengths; any missing value gives a scale of 0.
            val lengthScales = generalRigidBodyEquations?.get("length_scales")?.asList()
            sx = lengthScales?.get(0)?.toFloat() ?: 0f
            sy = lengthScales?.get(1)?.toFloat() ?: 0f
            sz = lengthScales?.get(2)?.toFloat() ?: 0f
        } else if (glbName in arrayOf("box", "cylinder", "cone")){
            posEquation = diagramSupport.callAttr("point_pos_equation", mechanism, pyObject["masscenter"])
            dcmEquation = diagramSupport.callAttr("frame_dcm_equation", mechanism, pyObject["ref_frame"])
            val length = pyObject["length"]?.get("value")?.toFloat() ?: 0f
            // Box scales are half of each measured size, so length 2, width 1 and height 0.4 give
            // sx 1, sy 0.5 and sz 0.2.
            sx = 0.5f * length
            if (glbName == "box"){
                val width = pyObject["width"]?.get("value")?.toFloat() ?: 0f
                val height = pyObject["height"]?.get("value")?.toFloat() ?: 0f
                sy = 0.5f * width
                sz = 0.5f * height
            } else { // assuming cylinder or cone
                // Unlike the box sizes, the radius is not halved, and both transverse scales take
                // it.
                sy = pyObject["radius"]?.get("value")?.toFloat() ?: 0f
                sz = sy
            }
        } else if (glbName in arrayOf("spring-damper", "spring", "damper")){
            // Uses start_point and end_point when start_point is present, otherwise ref_point and
            // point.
            equation = if(pyObject["start_point"] != null){
                diagramSupport.callAttr("vector_equations_two_points", mechanism, pyObject["start_point"], pyObject["end_point"])
            } else {
                diagramSupport.callAttr("vector_equations_two_points", mechanism, pyObject["ref_point"], pyObject["point"])
            }
            // Same scale handling as for vectors: thickness from the given factor, length later
            // from sx.
            sy = scaleFactor
            sz = scaleFactor
            this.scaleFactor = 1f
        }
        // Initialises the state at t = 0 with the initial coordinates q0.
        update(0f, q0)
    }

    // Update with states from python
    fun update(t: Float, q: PyObject){
        // Each non-null equation runs with (t, q) in a fixed order: position, angle-axis,
        // quaternion, DCM, then the general equation. The general equation runs last, so it can
        // overwrite translate, angle and axis set earlier. A null result from any call throws.
        if (posEquation != null){
            // translate
            val translatePyObj = posEquation?.call(t, q)
            translate = pymat2float3(translatePyObj!!)
        }

        if (angleAxisEquation != null){
            // rotation
            val angleAxisPyObj = angleAxisEquation?.call(t, q)
            val angleAxisObj = pymat2angleAxis(angleAxisPyObj!!)
            angle = angleAxisObj.angle
            axis = angleAxisObj.axis
        }

        if (quaternionEquation != null){
            // rotation
            val quaternionPyObj = quaternionEquation!!.call(t, q)
            val quat: List<PyObject> = quaternionPyObj.asList()
            quaternion = Float4(
                quat[0].toFloat(),
                quat[1].toFloat(),
                quat[2].toFloat(),
                quat[3].toFloat(),
            )
        }
        if (dcmEquation != null){
            // rotation
            val dcmPyObj = dcmEquation?.call(t, q)
            val dc:  List<PyObject> = dcmPyObj!!.asList()
            // The nine values are stored flat in the order Python returns them.
            dcm = floatArrayOf(
                dc[0].toFloat(), dc[1].toFloat(), dc[2].toFloat(),
                dc[3].toFloat(), dc[4].toFloat(), dc[5].toFloat(),
                dc[6].toFloat(), dc[7].toFloat(), dc[8].toFloat()
            )
        }
        // How the general equation is read depends on glbName; names other than those below leave
        // it unused.
        if (equation != null){
            if (glbName == "point" || glbName == "particle"){
                val translatePyObj = equation?.call(t, q)
                translate = pymat2float3(translatePyObj!!)
            } else if (glbName == "vector" || (glbName in arrayOf("spring", "damper", "spring-damper"))) {
                val vectorTransformPyObj = equation?.call(t, q)
                // The list holds translate x, y, z, then angle, then axis x, y, z, then the
                // length, which goes into sx.
                val vectorTransforms = pylist2vectorTransform(vectorTransformPyObj!!)
                translate = vectorTransforms.translate
                angle = vectorTransforms.angle
                axis = vectorTransforms.axis
                sx = vectorTransforms.sx

            }
        }
    }

    // Update with interpolation evaluation
    fun update(t: Float, diagramEvaluation: DiagramEvaluation){
        // Does nothing when no sample times are available.
        diagramEvaluation.times?.let {
            val (startIndex, stopIndex, amount) = getTimeIndexAndAmount(it, t)
            update(startIndex, stopIndex, amount, diagramEvaluation)
        }
    }

    /**
     * Each evaluations array has one row per component, in the same order as the matching direct
     * result. For example, point equations have 3 rows and vector-like equations have 8.
     */
    fun update(startIndex: Int, stopIndex: Int, amount: Float, diagramEvaluation: DiagramEvaluation){
        val equationEvaluations = diagramEvaluation.equationEvaluations
        val posEquationEvaluations = diagramEvaluation.posEquationEvaluations
        val angleAxisEquationEvaluations = diagramEvaluation.angleAxisEquationEvaluations
        val quaternionEvaluations = diagramEvaluation.quaternionEvaluations
        val dcmEquationEvaluations = diagramEvaluation.dcmEvaluations

        if (equationEvaluations != null){
            if (glbName == "point" || glbName == "particle"){
                val interpolation = interp(startIndex, stopIndex, amount, equationEvaluations)
                translate = Float3(interpolation[0], interpolation[1], interpolation[2])
            } else if (glbName == "vector" || (glbName in arrayOf("spring", "damper", "spring-damper"))){
                val interpolation = interp(startIndex, stopIndex, amount, equationEvaluations)
                translate = Float3(interpolation[0], interpolation[1], interpolation[2])
                angle = interpolation[3]
                axis = Float3(interpolation[4], interpolation[5], interpolation[6])
                sx = interpolation[7]
            }
        }
        if (posEquationEvaluations != null){
            val interpolation = interp(startIndex, stopIndex, amount, posEquationEvaluations)
            translate = Float3(interpolation[0], interpolation[1], interpolation[2])
        }
        // Only one rotation source is interpolated: the DCM if present, else the quaternion, else
        // angle-axis.
        if (dcmEquationEvaluations != null){
            val interpolation = interp(startIndex, stopIndex, amount, dcmEquationEvaluations)
            dcm = floatArrayOf(
                interpolation[0], interpolation[1], interpolation[2],
                interpolation[3], interpolation[4], interpolation[5],
                interpolation[6], interpolation[7], interpolation[8])
        } else if (quaternionEvaluations != null) {
            val interpolation = interp(startIndex, stopIndex, amount, quaternionEvaluations)
            quaternion = Float4(interpolation[0], interpolation[1], interpolation[2], interpolation[3])
        } else if (angleAxisEquationEvaluations != null){
            val interpolation = interp(startIndex, stopIndex, amount, angleAxisEquationEvaluations)
            angle = interpolation[0]
            axis = Float3(interpolation[1], interpolation[2], interpolation[3])
        }
    }

    /**
     * Needs at least three elements; a shorter list throws an index error.
     */
    private fun pymat2float3(pylist: PyObject): Float3{
        val t = pylist.asList()
        return Float3(
            t[0].toFloat(),
            t[1].toFloat(),
            t[2].toFloat())
    }

    /**
     * Element 0 is the angle; elements 1 to 3 form the axis.
     */
    private fun pymat2angleAxis(pylist: PyObject): AngleAxis{
        val t = pylist.asList()
        return AngleAxis(
            t[0].toFloat(),
            Float3(t[1].toFloat(), t[2].toFloat(), t[3].toFloat())
        )
    }

    private fun pylist2vectorTransform(pylist: PyObject): VectorTransforms {
        val t = pylist.asList()

        val translate = Float3(
            t[0].toFloat(),
            t[1].toFloat(),
            t[2].toFloat())
        val angle = t[3].toFloat()
        val axis = Float3(
            t[4].toFloat(),
            t[5].toFloat(),
            t[6].toFloat())
        val height = t[7].toFloat()

        return VectorTransforms(
            translate,
            angle,
            axis,
            height
        )
    }

    /**
     * Equality looks only at the DCM contents, so two objects without a DCM compare equal whatever
     * their name or position. hashCode matches this by returning 0 for a null DCM.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DiagramObject

        if (dcm != null) {
            if (other.dcm == null) return false
            if (!dcm.contentEquals(other.dcm)) return false
        } else if (other.dcm != null) return false

        return true
    }

    override fun hashCode(): Int {
        return dcm?.contentHashCode() ?: 0
    }
}
