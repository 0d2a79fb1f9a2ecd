/*
 * Builds report data for a mechanism by calling Python through Chaquopy. A "plotting" module
 * returns PNG bytes that are decoded into Bitmaps, and sympy simplifies rotation matrices and
 * per-point position, velocity and acceleration matrices. Both refresh methods run in
 * viewModelScope on Dispatchers.Default and first call getPythonFunctions, which looks up the
 * interpreter and modules lazily. Their results go into mutable fields, which clear resets by
 * group.
 */
package com.garrito.momdyn.ui.report

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReportViewModel : ViewModel() {
    lateinit var py: Python
    lateinit var plotting: PyObject
    lateinit var sympy: PyObject
    var coordPlot: Bitmap? = null
    var speedPlot: Bitmap? = null
    var sensorPlots: List<Bitmap>? = null

    /**
     * Keyed by the mechanism's frame or point PyObjects, and each value is a sympy-simplified
     * matrix.
     */
    var dcm: MutableMap<PyObject, PyObject> = mutableMapOf()
    var position: MutableMap<PyObject, PyObject> = mutableMapOf()
    var velocity: MutableMap<PyObject, PyObject> = mutableMapOf()
    var acceleration: MutableMap<PyObject, PyObject> = mutableMapOf()

    var tabPosition = 0

    /**
     * Each module is looked up only while its property is unset, so repeated calls are cheap. Any
     * exception is swallowed and leaves the later lateinit properties unset, which is why
     * refreshMatrices checks sympy before using it.
     */
    fun getPythonFunctions() {
        try {
            if (!this::py.isInitialized)
                py = Python.getInstance()
            if (!this::plotting.isInitialized)
                plotting = py.getModule("plotting")
            if (!this::sympy.isInitialized)
                sympy = py.getModule("sympy")
        }
        catch(ex: Exception) {}
    }

    /**
     * "all" appears in both lists, so it clears everything. "plots" or "matrices" clears one
     * group, and any other string clears nothing. Setting the plots back to null lets refreshPlots
     * render them again.
     */
    fun clear(whichComponents: String = "all") {
        val plots = listOf("all", "plots")
        val matrices = listOf("all", "matrices")
        if (whichComponents in plots) {
            coordPlot = null
            speedPlot = null
            sensorPlots = null
        }
        if (whichComponents in matrices){
            dcm.clear()
            position.clear()
            velocity.clear()
            acceleration.clear()
        }
    }

    fun refreshMatrices(mechanism: PyObject) {
        viewModelScope.launch(Dispatchers.Default) {
            getPythonFunctions()
            // Without sympy nothing can be simplified, so the matrices are left as they are.
            if (!this@ReportViewModel::sympy.isInitialized) return@launch

            // DCM
            dcm.clear()
            // A failing or empty frame_list leaves dcm empty. The first frame is used as the world
            // frame, so it also gets an entry holding its dcm to itself.
            var frameList: List<PyObject>? = null
            try {
                frameList = mechanism.callAttr("frame_list").asList()
            } catch (ex: Exception) {}
            if (!frameList.isNullOrEmpty()) {
                val worldFrame = frameList[0]
                for (frame in frameList) {
                    println("  refreshMatrices for frame = $frame")
                    val rm = frame.callAttr("dcm", worldFrame)
                    dcm[frame] = sympy.callAttr("simplify", rm)
                }
            }


            // position, velocity and acceleration
            var pointList: List<PyObject>? = null
            try {
                pointList = mechanism.callAttr("point_list").asList()
            } catch (ex: Exception) {}
            if (!pointList.isNullOrEmpty()) {
                // This is null when frame_list was unavailable. In that case every point is
                // skipped and no position, velocity or acceleration is stored.
                val worldFrame = frameList?.get(0)
                var kdSolved: PyObject? = null
                try {
                    kdSolved = mechanism["kinematic_equations_solved_for_user_specified_speeds"]
                } catch (ex: Exception) {}
                var kdEqDtSolved: PyObject? = null
                try {
                    kdEqDtSolved = mechanism["derivative_of_kd_solved"]
                } catch (ex: Exception) {}
                for (point in pointList) {
                    // Points whose key is "origin" are skipped, and every other position is
                    // measured from pointList[0].
                    if (point["key"].toString() != "origin") {
                        println("  refreshMatrices for point = $point")
                        val pm = point.callAttr("pos_from", pointList[0])
                        if (worldFrame != null) {
                            var vm = point.callAttr("vel", worldFrame)
                            var am = point.callAttr("acc", worldFrame)
                            // The substitutions run only when both solved results were read. For
                            // acceleration, derivative_of_kd_solved is substituted first, and
                            // kdSolved is then applied to that result.
                            if ((kdSolved != null) and (kdEqDtSolved != null)) {
                                vm = vm.callAttr("subs", kdSolved)
                                am = am.callAttr("subs", kdEqDtSolved).callAttr("subs", kdSolved)
                            }
                            val pmMatrix = pm.callAttr("to_matrix", worldFrame)
                            val vmMatrix = vm.callAttr("to_matrix", worldFrame)
                            val amMatrix = am.callAttr("to_matrix", worldFrame)

                            position[point] = sympy.callAttr("simplify", pmMatrix)
                            velocity[point] = sympy.callAttr("simplify", vmMatrix)
                            acceleration[point] = sympy.callAttr("simplify", amMatrix)
                        }
                    }
                }
            }
        }
    }

    fun refreshPlots(mechanism: PyObject, nightMode: Boolean) {
        viewModelScope.launch(Dispatchers.Default) {
            getPythonFunctions()

            // coordinates plot
            while (coordPlot == null) {
                try {
                    val ba = plotting.callAttr("plot_coords", mechanism, nightMode)
                        .toJava(ByteArray::class.java)
                    coordPlot = BitmapFactory.decodeByteArray(ba, 0, ba.size)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    delay(1000)
                }
            }

            // speeds plot
            while (speedPlot == null) {
                try {
                    val ba = plotting.callAttr("plot_speeds", mechanism, nightMode)
                        .toJava(ByteArray::class.java)
                    speedPlot = BitmapFactory.decodeByteArray(ba, 0, ba.size)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    delay(1000)
                }

            }

            // sensors plot
            try {
                // Sensor plots are tried only once. If this fails, sensorPlots keeps its previous
                // value. Each list element is decoded in order into one Bitmap.
                val baList = plotting.callAttr("plot_sensors", mechanism, nightMode).asList()
                val sensorPlotsList: MutableList<Bitmap> = mutableListOf()
                for (png in baList) {
                    val ba = png.toJava(ByteArray::class.java)
                    val bitmap = BitmapFactory.decodeByteArray(ba, 0, ba.size)
                    sensorPlotsList.add(bitmap)
                }
                sensorPlots = sensorPlotsList

            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
    }
}
