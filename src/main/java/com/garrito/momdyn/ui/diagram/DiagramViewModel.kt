/*
 * Builds a 3D diagram of a mechanism from a Python mechanism object and evaluates its motion in
 * background coroutines. buildMechanism fills diagramObjects with one DiagramObject for each
 * frame, vector, point, body, sprung or damped prismatic joint and translational spring.
 * evaluateEquations then fills diagramEvaluations under the same keys from the times and states it
 * is given. Both jobs run on Dispatchers.Default, cancel their own previous run and fill the maps
 * only while holding mapsLock. LiveData fields report readiness and errors to the UI, and the
 * camera helpers derive a target and orbit position from object positions and the gravity setting.
 */
package com.garrito.momdyn.ui.diagram

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garrito.momdyn.ui.settings.MechanismSettings
import com.chaquo.python.PyObject
import com.google.android.filament.utils.Bookmark
import com.google.android.filament.utils.Float3
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.max
import kotlin.math.min

class DiagramViewModel : ViewModel() {

    /**
     * Most keys are the Python objects themselves, but vectors use a string and prismatic joints a
     * "PrismaticSpring-" name; diagramEvaluations reuses whichever key each object has here.
     */
    val diagramObjects = mutableMapOf<Any, DiagramObject>()
    val diagramEvaluations = mutableMapOf<Any, DiagramEvaluation>()
    /**
     * Cleared together with times and both animation clock values by resetBookmarkAndClock.
     */
    var bookmark: Bookmark? = null
    var times: PyObject? = null
    var animationTime = 0f
    var animationStartFromTime = 0f

    var settings: MechanismSettings = MechanismSettings()
    
    /**
     * This becomes true when the build job ends, even if the build threw and the error was caught,
     * so it means the build finished, not that it succeeded.
     */
    val mechanismIsReady = MutableLiveData<Boolean?>().apply { value = false }
    val modelViewerIsReady = MutableLiveData<Boolean?>().apply { value = false }
    /**
     * Set from the background build job with postValue, so observers get it on the main thread.
     */
    val message = MutableLiveData<String?>().apply { value = null }

    var buildMechanismJob: Job? = null
    var evaluateEquationsJob: Job? = null

    var equationsAreEvaluated = false // set when done evaluating equations, cleared when a new evaluation starts
    /**
     * Held by the build and evaluation jobs while they fill the maps, so a new job waits until a
     * cancelled one has let go of them.
     */
    private val mapsLock = Mutex()

    /**
     * When set, build errors escape the coroutine uncaught instead of being posted to message.
     */
    var DEBUG_MODE = false
        private set

    /**
     * Cancellation is cooperative: a cancelled job keeps running until it reaches a suspension
     * point or an ensureActive check.
     */
    private fun checkJobAndCancel(job: Job?) {
        if ((job != null) && job.isActive) job.cancel()
    }

    fun buildMechanism(mechanism: PyObject) {
        // LiveData.setValue throws IllegalStateException off the main thread, so the catch falls
        // back to postValue, which is delivered later.
        try {
            mechanismIsReady.value = false
        } catch (e: Exception) { // Not on the main thread
            mechanismIsReady.postValue(false)
        }
        println("diagramViewModel.buildMechanism()")
        checkJobAndCancel(buildMechanismJob)
        buildMechanismJob = viewModelScope.launch(Dispatchers.Default) {
            mapsLock.withLock {
                try {
                    // Settings are read before any object is made, because most object sizes are
                    // scaled by approximate_size.
                    diagramObjects.clear()
                    mechanism["settings"]?.let { settings.fromPySettings(it) }
                    // The values of the initial coordinates are passed to every DiagramObject as
                    // y0.
                    mechanism["initial_coordinates"]?.callAttr("values")?.let {
                        buildMechanism(mechanism, it)
                    }
                } catch (e: Exception) {
                    if (DEBUG_MODE) {
                        throw e
                    } else {
                        e.printStackTrace()
                        message.postValue("Diagram failed to build: $e")
                    }
                }
            }
            mechanismIsReady.postValue(true) // Notify observers that setup is complete
        }
    }

    /**
     * Sizes are fractions of approximate_size. For example, with a size of 2.0 the inertial frame
     * gets 0.06, other frames 0.05, vectors 0.015, points 0.07, particles 0.16, general rigid
     * bodies 2.0 and springs 0.08, while solid bodies always get 1.
     */
    private fun buildMechanism(mechanism: PyObject, y0: PyObject) {
        mechanism.callAttr("frame_list")?.asList()?.forEach {
            diagramObjects[it] = DiagramObject(
                it, "frame-fila",
                settings.approximate_size.toFloat() * (if (it["key"].toString() == "inertial") 0.03f else 0.025f),
                mechanism, y0
            )
            println("  $it: ${diagramObjects[it]}")
        }
        mechanism.callAttr("vector_list")?.asList()?.forEach {
            // The key is the text of the vector entry's second element, so two vectors with the
            // same second element end up under one key.
            val key = it?.asList()?.get(1).toString()
            diagramObjects[key] = DiagramObject(
                it, "vector", settings.approximate_size.toFloat() * 0.0075f,
                mechanism, y0
            )
            println("  $key: ${diagramObjects[key]}")
        }
        mechanism.callAttr("point_list")?.asList()?.forEach {
            diagramObjects[it] = DiagramObject(
                it, "point", settings.approximate_size.toFloat() * 0.035f,
                mechanism, y0
            )
            println("  $it: ${diagramObjects[it]}")
        }
        mechanism["bodies_dict"]?.get("particles")?.asList()?.forEach {
            diagramObjects[it] = DiagramObject(
                it, "particle", settings.approximate_size.toFloat() * 0.08f,
                mechanism, y0
            ).apply {
                color = it["color"].toString()
            }
            println("  $it: ${diagramObjects[it]}")
        }
        mechanism["bodies_dict"]?.get("general_rigid_bodies")?.asList()?.forEach {
            diagramObjects[it] = DiagramObject(
                it, "diamond", settings.approximate_size.toFloat(),
                mechanism, y0
            ).apply {
                color = it["color"].toString()
            }
            println("  $it: ${diagramObjects[it]}")
        }
        mechanism["bodies_dict"]?.get("solid_bodies")?.asList()?.forEach {
            // Any type other than cone or cylinder is drawn as a box.
            val shape = when (it["type"].toString()) {
                "Rigid Body Cone" -> "cone"
                "Rigid Body Cylinder" -> "cylinder"
                "Rigid Body Box" -> "box"
                else -> "box"
            }
            diagramObjects[it] = DiagramObject(
                it, shape, 1f,
                mechanism, y0
            ).apply {
                color = it["color"].toString()
            }
            println("  $it: ${diagramObjects[it]}")
        }
        mechanism["joints"]?.asMap()?.forEach {
            val joint = it.value
            // The stiffness and damping checks compare text, so only a value printed exactly as
            // "0" counts as absent. For example, k "0" and c "5" give a damper, and both "0" draws
            // nothing.
            if (joint["type"].toString() == "prismatic") {
                val hasStiffness = joint["k"].toString() != "0"
                val hasDamping = joint["c"].toString() != "0"
                if (!hasStiffness && !hasDamping) {
                    return@forEach
                }
                val shape =
                    if (hasStiffness && hasDamping) "spring-damper"
                    else if (hasStiffness) "spring"
                    else "damper"
                // The prefixed name keeps joint entries under string keys, apart from the
                // Python-object keys used for the other items.
                val name = "PrismaticSpring-" + joint["name"].toString()
                diagramObjects[name] = DiagramObject(
                    joint, shape, settings.approximate_size.toFloat() * 0.04f,
                    mechanism, y0
                )
            }
        }
        mechanism["loads_dict"]?.get("translational_springs")?.asList()?.forEach {
            val name = it["name"].toString()
            // "tKC" must be tested before "tK", because any name containing "tKC" also contains
            // "tK". A name with neither becomes a damper.
            val shape = if (name.contains("tKC")) "spring-damper"
                else if (name.contains("tK")) "spring"
                else "damper"
            diagramObjects[it] = DiagramObject(
                it, shape, settings.approximate_size.toFloat() * 0.04f,
                mechanism, y0
            )
            println("  $it: ${diagramObjects[it]}")
        }
    }

    /**
     * onComplete is called on a Dispatchers.Default thread while mapsLock is still held.
     */
    fun evaluateEquations(times: PyObject, states: PyObject, onComplete: () -> Unit) {
        checkJobAndCancel(evaluateEquationsJob)
        equationsAreEvaluated = false
        // Any running evaluation is cancelled and the evaluated flag cleared first. The cancelled
        // job stops at its next object, and the new one starts once it has let go of the maps.
        evaluateEquationsJob = viewModelScope.launch(Dispatchers.Default) {
            mapsLock.withLock {
                diagramEvaluations.clear()
                diagramObjects.forEach {
                    ensureActive()
                    val key = it.key
                    val diagramObject = it.value
                    // Every object gets an evaluation, even one with no equations; each non-null
                    // equation kind is then evaluated over all states.
                    diagramEvaluations[key] = DiagramEvaluation(times)
                    diagramObject.equation?.let { f -> diagramEvaluations[key]?.equation(f, states) }
                    diagramObject.posEquation?.let { f -> diagramEvaluations[key]?.posEquation(f, states) }
                    diagramObject.angleAxisEquation?.let { f -> diagramEvaluations[key]?.angleAxisEquations(f, states) }
                    diagramObject.quaternionEquation?.let { f -> diagramEvaluations[key]?.quaternionEquations(f, states) }
                    diagramObject.dcmEquation?.let { f -> diagramEvaluations[key]?.dcmEquation(f, states) }
                }
                equationsAreEvaluated = true // for parsing position objects
                onComplete()
            }
        }
    }

    fun resetBookmarkAndClock() {
        bookmark = null
        times = null
        animationTime = 0f
        animationStartFromTime = 0f
    }

    /**
     * The bounding box starts at zero, so the origin is always inside it. For example, objects at
     * x=2 and x=6 give minX 0 and maxX 6, so the centre is 3.
     */
    fun defaultTargetPosition(): Float3 {
        var minX = 0f
        var minY = 0f
        var minZ = 0f
        var maxX = 0f
        var maxY = 0f
        var maxZ = 0f
        if (equationsAreEvaluated) { // mechanism equations are created and position equations are evaluated
            diagramEvaluations.forEach {
                // Only the first position evaluation of each object is used. An object without
                // position evaluations counts as the origin, and requireNoNulls throws if any
                // component is null.
                val posEval = it.value.posEquationEvaluations?.get(0)?.requireNoNulls() ?: arrayOf(0f,0f,0f)
                minX = min(minX, posEval[0])
                maxX = max(maxX, posEval[0])
                minY = min(minY, posEval[1])
                maxY = max(maxY, posEval[1])
                minZ = min(minZ, posEval[2])
                maxZ = max(maxZ, posEval[2])
            }
        }
        else {
            diagramObjects.forEach {
                val obj = it.value
                // Before evaluation, each object's translate values are used as its position.
                minX = min(minX, obj.translate[0])
                maxX = max(maxX, obj.translate[0])
                minY = min(minY, obj.translate[1])
                maxY = max(maxY, obj.translate[1])
                minZ = min(minZ, obj.translate[2])
                maxZ = max(maxZ, obj.translate[2])
            }
        }
        return Float3((minX + maxX) * 0.5f, (minY + maxY) * 0.5f, (minZ + maxZ) * 0.5f)
    }

    /**
     * Returns the unit vector opposite to the gravity direction; an unrecognised setting gives +Y.
     */
    val upward: Array<Double> get() {
        return when (settings.gravity_direction) {
            "+X" -> arrayOf(-1.0, 0.0, 0.0)
            "+Y" -> arrayOf(0.0, -1.0, 0.0)
            "+Z" -> arrayOf(0.0, 0.0, -1.0)
            "-X" -> arrayOf(1.0, 0.0, 0.0)
            "-Y" -> arrayOf(0.0, 1.0, 0.0)
            "-Z" -> arrayOf(0.0, 0.0, 1.0)
            else -> arrayOf(0.0, 1.0, 0.0)
        }

    }

    /**
     * Puts the camera 2 × approximate_size from the target along each axis, taking the sign from
     * the matching upward component, where zero counts as positive. For example, with size 1,
     * target (0,0,0) and gravity "-Y", upward is (0,1,0) and the result is (2,2,2); with gravity
     * "+Y" it is (2,-2,2).
     */
    fun defaultOrbitHomePosition(): Float3 {
        val target = defaultTargetPosition()
        val distance = 2f * settings.approximate_size.toFloat()
        val upward = this.upward
        val x = target[0] + if (upward[0] >= 0) distance else -distance
        val y = target[1] + if (upward[1] >= 0) distance else -distance
        val z = target[2] + if (upward[2] >= 0) distance else -distance
        println("defaultOrbitHomePosition upward = ${upward.contentToString()}, x=$x, y=$y, z=$z")
        return Float3(x,y,z)
    }

}
