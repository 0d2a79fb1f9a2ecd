package com.garrito.momdyn.ui.report

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Colors
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garrito.momdyn.R

// Composables that draw the report matrix, its bracket sides and caps,
// and the theme colours they use.
class ReportComposables(
    private val capWidth: Dp   // width of the horizontal bracket caps
) {
    /**
     * Draws a rows-by-cols matrix between bracket lines; matrix must hold at least rows arrays of
     * at least cols entries, or indexing throws. Zero rows or cols draws only the brackets.
     */
    @Composable
    fun Matrix(
        matrix: Array<Array<AnnotatedString?>>,
        rows: Int,
        cols: Int
    ) {
        // Height IntrinsicSize.Min gives the row the tallest column's height, so the fillMaxHeight
        // sides and columns stretch to match it instead of the parent's full height.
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
            // Side then cap here, cap then side at the close, so each cap points inward from its
            // side.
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
                    repeat(rows) { r ->
                        // empty cells are skipped
                        val entry = matrix[r][c]
                        // Skipping a null means the column's remaining entries share its full
                        // height, so they can sit off the rows of fuller columns.
                        if (entry != null) {
                            // weight(1f) splits the column height equally among its drawn entries.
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
            MatrixSide()
        }
    }

    @Composable
    fun MatrixSide() {
        Divider(
            color = themeColors().onBackground,
            modifier = Modifier
                .fillMaxHeight()
                .width(1.dp)
        )
    }

    @Composable
    fun MatrixCap() {
        // The weighted Spacer stretches this column to the row height, pinning one line to the top
        // and one to the bottom.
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
     * onBackground is never set here, so it is the darkColors or lightColors default.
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
