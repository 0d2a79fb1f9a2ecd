/*
 * Holds the simulation settings of one mechanism model that lives in Python, reached through
 * Chaquopy. Values come in two ways: the secondary constructor parses the form's text map, and
 * fromPySettings overwrites this object from a Python mapping. applyToMechanism sends every field
 * back to Python as keyword arguments to update_settings. ALL_FIELDS names each field and is the
 * key set shared by the form, the text map and those keyword arguments.
 */
package com.garrito.momdyn.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.chaquo.python.Kwarg
import com.chaquo.python.PyObject
import java.util.Locale

/**
 * The defaults here match the fallbacks used by both parsers, so a missing or unreadable entry
 * ends up with the same value whichever way the object is filled.
 */
data class MechanismSettings(
    var model_name: String = "New Model",
    var model_description: String = "",
    var gravity_method: String? = "None",
    var gravity_constant: Double = 0.0,
    var gravity_direction: String? = null,
    var time_duration: Double = 1.0,
    var simulation_rate: Double = 100.0,
    var simplify_equations: Boolean = false,
    var integration_method: String = "RKF45",
    var tol: Double = 1e-3,
    var approximate_size: Double = 1.0,
    var playback_speed: Double = 1.0
) {
    /**
     * Any key that is missing, or number that does not parse, falls back to its default; for
     * example tol text "abc" gives 1e-3. gravity_method has no fallback, so a missing key leaves
     * it null rather than "None".
     */
    constructor(textMap: Map<String, MutableState<TextFieldValue>>) : this() {
        model_name = textMap["model_name"]?.value?.text ?: "New Model"
        model_description = textMap["model_description"]?.value?.text ?: ""
        // Text "null" is rewritten to "None", the spelling Python uses.
        gravity_method =
            textMap["gravity_method"]?.value?.text?.replace("null", "None")
        gravity_constant = textMap["gravity_constant"]?.value?.text?.toDoubleOrNull() ?: 0.0
        // An empty direction is no direction, as Python's None.
        gravity_direction = textMap["gravity_direction"]?.value?.text?.ifEmpty { null }
        time_duration = textMap["time_duration"]?.value?.text?.toDoubleOrNull() ?: 1.0
        simulation_rate = textMap["simulation_rate"]?.value?.text?.toDoubleOrNull() ?: 100.0
        // Only text reading "true" in any letter case gives true; "yes", "1" or an empty field all
        // give false.
        simplify_equations = textMap["simplify_equations"]?.value?.text?.lowercase()
            ?.toBoolean() ?: false
        integration_method = textMap["integration_method"]?.value?.text ?: "RKF45"
        tol = textMap["tol"]?.value?.text?.toDoubleOrNull() ?: 1e-3
        approximate_size = textMap["approximate_size"]?.value?.text?.toDoubleOrNull() ?: 1.0
        playback_speed = textMap["playback_speed"]?.value?.text?.toDoubleOrNull() ?: 1.0
    }

    /**
     * Overwrites this object in place rather than building a new one. Keys are turned into Kotlin
     * strings first so they can be looked up by field name. Numeric fields whose key is missing
     * keep the usual defaults.
     */
    fun fromPySettings(settings: PyObject) {
        val settingsMap: MutableMap<String, PyObject?> = LinkedHashMap()
        for ((key, value) in settings.asMap()) {
            settingsMap[key.toString()] = value
        }
        // For string fields, a missing key turns into the text "null" through toString; the gravity
        // direction stays null instead, as Python's None.
        model_name = settingsMap["model_name"].toString()
        model_description = settingsMap["model_description"].toString()
        gravity_constant = settingsMap["gravity_constant"]?.toDouble() ?: 0.0
        gravity_direction = settingsMap["gravity_direction"]?.toString()
        time_duration = settingsMap["time_duration"]?.toDouble() ?: 1.0
        simulation_rate = settingsMap["simulation_rate"]?.toDouble() ?: 100.0
        // A Python True prints as "True" and lowercases to "true", giving true; a missing key
        // prints "null" and gives false.
        simplify_equations = settingsMap["simplify_equations"].toString().lowercase(Locale.getDefault())
            .toBoolean()
        tol = settingsMap["tol"]?.toDouble() ?: 1e-3
        approximate_size = settingsMap["approximate_size"]?.toDouble() ?: 1.0
        playback_speed = settingsMap["playback_speed"]?.toDouble() ?: 1.0
        // A Python None prints as "None" unchanged, and a missing key's "null" is rewritten to
        // "None", so both end up as the same text.
        gravity_method = settingsMap["gravity_method"].toString()
            .replace("null", "None")
        integration_method = settingsMap["integration_method"].toString()
    }

    /**
     * The keyword names must match the parameters of the Python update_settings method. A null
     * gravity_direction reaches Python as None.
     */
    fun applyToMechanism(mechanism: PyObject) {
        mechanism.callAttr(
            "update_settings",
            Kwarg("model_name", model_name),
            Kwarg("model_description", model_description),
            Kwarg("gravity_method", gravity_method),
            Kwarg("gravity_constant", gravity_constant),
            Kwarg("gravity_direction", gravity_direction),
            Kwarg("time_duration", time_duration),
            Kwarg("simulation_rate", simulation_rate),
            Kwarg("simplify_equations", simplify_equations),
            Kwarg("integration_method", integration_method),
            Kwarg("tol", tol),
            Kwarg("approximate_size", approximate_size),
            Kwarg("playback_speed", playback_speed)
        )
    }

    fun isEqualTo(otherSettings: MechanismSettings): Boolean {
        return (model_name == otherSettings.model_name
                && model_description == otherSettings.model_description
                && gravity_method == otherSettings.gravity_method
                && gravity_constant == otherSettings.gravity_constant
                && gravity_direction == otherSettings.gravity_direction
                && time_duration == otherSettings.time_duration
                && simulation_rate == otherSettings.simulation_rate
                && simplify_equations == otherSettings.simplify_equations
                && integration_method == otherSettings.integration_method
                && tol == otherSettings.tol
                && approximate_size == otherSettings.approximate_size
                && playback_speed == otherSettings.playback_speed)
    }

    /**
     * The order of this list is the order in which the form shows its inputs. Each name is also
     * the text map key read by the secondary constructor.
     */
    val ALL_FIELDS: Array<String> = arrayOf(
        "model_name",
        "model_description",
        "gravity_method",
        "gravity_constant",
        "gravity_direction",
        "time_duration",
        "simulation_rate",
        "simplify_equations",
        "integration_method",
        "tol",
        "approximate_size",
        "playback_speed"
    )
}
