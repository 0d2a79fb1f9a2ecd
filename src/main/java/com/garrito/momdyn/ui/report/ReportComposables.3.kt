package com.garrito.momdyn.ui.report

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.garrito.momdyn.MainViewModel
import com.chaquo.python.PyObject
import com.chaquo.python.Python

class ReportComposables(private var mainViewModel: MainViewModel, private val py: Python) {

    @Composable
    fun EquationAsRow(leftHandSide: String, rightHandSide: String) {
        // Scrolls sideways so long equations stay on one line instead of wrapping.
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            Text(equationLabel("  $leftHandSide = $rightHandSide"), modifier = Modifier.padding(4.dp).wrapContentWidth(), style = MaterialTheme.typography.body1, color = themeColors().onBackground, fontFamily = FontFamily.Serif)
        }
    }

    // Required key may not be present in Mechanism Python dictionary
    @Composable
    fun ContentFromPythonDict(dict_key: String, header: String) {
        mainViewModel.mechanism?.get(dict_key)?.asMap()?.let {
            if (it.isNotEmpty()) {
                SubHeader(subHeader = header)
                for (value in it.values) {
                    // Entries without a "plain_string" key are skipped, yet the header still shows
                    // whenever the dictionary is non-empty.
                    value["plain_string"]?.let { it1 ->
                        Content(equationLabel(it1))
                    }
                }
            }
        }
    }

    @Composable
    fun ContentFromPythonList(list_key: String, header: String) {
        // A missing or failing "descriptions" module is logged and becomes null, so this section
        // is skipped instead of breaking composition.
        val module: PyObject? = try {
            py.getModule("descriptions")
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // Any Python error, or a result that cannot be read as a list, also yields null; a null
        // module skips the call entirely.
        val stateDescriptions: List<PyObject>? = try {
            module?.callAttr("get_state_descriptions", mainViewModel.mechanism, list_key)?.asList()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // The header appears only when at least one description exists.
        if (stateDescriptions != null && stateDescriptions.isNotEmpty()) {
            SubHeader(subHeader = header)
            for (stateDescription in stateDescriptions) {
                Content(equationLabel(stateDescription))
            }
        }
    }

    @Composable
    fun EndSpacer() {
        Spacer(Modifier.height(90.dp))
    }
}
