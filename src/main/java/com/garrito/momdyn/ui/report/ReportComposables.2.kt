package com.garrito.momdyn.ui.report

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.chaquo.python.PyObject

// Composables that draw section headers, body text and equation rows of a report.
class ReportComposables {

    @Composable
    fun SubHeader(subHeader: String) {
        Text(
            text = subHeader,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            style = MaterialTheme.typography.h6,
            color = themeColors().secondary
        )
    }

    /**
     * No typography style is set, so the size comes from the surrounding text style and only the
     * bold weight marks it as a header.
     */
    @Composable
    fun SubSubHeader(subSubHeader: String) {
        Text(
            text = subSubHeader,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            color = themeColors().onBackground,
            fontWeight = FontWeight.Bold
        )

    }

    /**
     * Styled the same as the String overload, so keep the two in step.
     */
    @Composable
    fun SubSubHeader(subSubHeader: AnnotatedString) {
        Text(
            text = subSubHeader,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            color = themeColors().onBackground,
            fontWeight = FontWeight.Bold
        )

    }

    @Composable
    fun Content(content: String) {
        Text(
            text = content,
            modifier = Modifier.padding(4.dp),
            color = themeColors().onBackground,
            fontFamily = FontFamily.Serif,
            style = MaterialTheme.typography.body1
        )
    }

    /**
     * Styled the same as the String overload, so keep the two in step.
     */
    @Composable
    fun Content(content: AnnotatedString) {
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
        // The horizontal scroll lets a matrix wider than the screen be panned instead of squeezed,
        // and rememberScrollState keeps the offset across recompositions. CenterVertically levels
        // the label with the middle of a tall matrix.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The two leading spaces inset the label from the start of the row.
            Content(equationLabel("  $leftHandSide ="))
            Matrix(rightHandSide)
        }
    }

    @Composable
    // Shows the leftHandSide label and the rightHandSide matrix in one horizontally scrollable row
    fun EquationAsRow(leftHandSide: String, rightHandSide: Array<Array<AnnotatedString>>, rows: Int, cols: Int) {
        // Same layout as the PyObject overload, so change both together.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Content(equationLabel("  $leftHandSide ="))
            Matrix(rightHandSide, rows, cols)
        }
    }
}
