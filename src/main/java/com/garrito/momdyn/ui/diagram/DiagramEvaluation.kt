/*
 * Runs the Python module's equation_evaluations function on an equation, the shared times and some
 * states, and keeps the result as a Kotlin float matrix. Each public method makes the same call
 * and fills only its own field, so results stay null until the matching method runs or when the
 * lookup or call yields null. The times object is read at each call, both for the Python call and
 * for the matrix width.
 */
package com.garrito.momdyn.ui.diagram

import com.chaquo.python.PyObject
import com.chaquo.python.Python

class DiagramEvaluation(var times: PyObject? = null) {

    private val py = Python.getInstance()
    /**
     * Looked up once per instance; Python.getInstance needs Python to be started already.
     */
    private val evaluations = py.getModule("diagram").get("equation_evaluations")

    var equationEvaluations: Array<Array<Float?>>? = null
    var posEquationEvaluations: Array<Array<Float?>>? = null
    var angleAxisEquationEvaluations: Array<Array<Float?>>? = null
    var quaternionEvaluations: Array<Array<Float?>>? = null
    var dcmEvaluations: Array<Array<Float?>>? = null

    private fun getNTimes(): Int {
        // Zero when times or its list view is null, which makes every row empty.
        return times?.asList()?.size ?: 0
    }

    fun equation(equation: PyObject, states: PyObject) {
        val output = evaluations?.call(equation, times, states)
        equationEvaluations = output?.asList()?.let { pyListToKotlinArray(it) }
    }

    fun posEquation(equation: PyObject, states: PyObject) {
        val output = evaluations?.call(equation, times, states)
        posEquationEvaluations = output?.asList()?.let { pyListToKotlinArray(it) }
    }

    fun angleAxisEquations(equation: PyObject, states: PyObject) {
        val output = evaluations?.call(equation, times, states)
        angleAxisEquationEvaluations = output?.asList()?.let { pyListToKotlinArray(it) }
    }

    fun quaternionEquations(equation: PyObject, states: PyObject) {
        val output = evaluations?.call(equation, times, states)
        quaternionEvaluations = output?.asList()?.let { pyListToKotlinArray(it) }
    }

    fun dcmEquation(equation: PyObject, states: PyObject) {
        val output = evaluations?.call(equation, times, states)
        dcmEvaluations = output?.asList()?.let { pyListToKotlinArray(it) }
    }

    private fun pyListToKotlinArray(pyList: List<PyObject>): Array<Array<Float?>> {
        // Rows follow the outer list; each row is sized to the number of times and zero-filled, so
        // a shorter inner list leaves trailing zeros. Example: 3 outer lists and 4 times give a
        // 3x4 matrix.
        val result = Array(pyList.size) { Array<Float?>(getNTimes()) { 0.0f } }
        for ((i, pyObj) in pyList.withIndex()) {
            val nestedList = pyObj.asList()
            for ((j, item) in nestedList.withIndex()) {
                result[i][j] = item.toFloat()
            }
        }
        return result
    }
}
