package com.garrito.momdyn.ui.report

import androidx.compose.ui.text.AnnotatedString

/** Builds one empty matrix row holding `cols` null AnnotatedStrings. */
internal class MatrixAsArrayFactory(val cols: Int) : (Int) -> Array<AnnotatedString?> {
  /**
   * Each call returns a fresh array, so rows built by repeated calls never share storage.
   */
  override fun invoke(rowIndex: Int): Array<AnnotatedString?> {

    return arrayOfNulls(cols)
  }
}
