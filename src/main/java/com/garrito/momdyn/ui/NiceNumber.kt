package com.garrito.momdyn.ui

import com.chaquo.python.PyObject
import java.math.BigDecimal
import java.math.MathContext

/**
 * A Python number as short text: four significant digits without trailing zeros, so 9.8100 gives
 * "9.81" and 2.0 gives "2".
 */
fun niceNumber(number: PyObject): String =
    BigDecimal(number.toDouble()).round(MathContext(4)).stripTrailingZeros().toPlainString()
