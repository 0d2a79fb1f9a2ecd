package com.garrito.momdyn.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrito.momdyn.MainViewModel
import com.garrito.momdyn.R
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.rememberPagerState

class ReportComposables(
    var mainViewModel: MainViewModel,
    var viewModel: ReportViewModel = ReportViewModel()
) {

    private val py = Python.getInstance()
    /**
     * Loaded eagerly. On failure this stays null, and msprint and equationLabel try to load it
     * again and cache it on first use.
     */
    private var printing = try{
        py.getModule("printing")
    } catch(e:Exception){
        e.printStackTrace()
        null
    }

    private fun msprint(obj: PyObject): String{
        // If the module is still unavailable, this falls back to the object's own toString rather
        // than failing the report.
        return if (printing != null) printing?.callAttr("msprint",obj).toString() else try{
            val printing = py.getModule("printing")
            this.printing = printing
            printing.callAttr("msprint",obj).toString()
        }catch(e:Exception){
            e.printStackTrace()
            obj.toString()
        }
    }
    private fun mspretty(obj:PyObject): String{
        // The mechanism module is fetched on every call. sub_list is passed as null when no
        // mechanism is set.
        return py.getModule("mechanism")
            .callAttr(
                "mspretty",
                obj,
                mainViewModel.mechanism?.get("sub_list") as PyObject?
            ).toString()
    }
    @Composable
    private fun equationLabel(s:String, z:Boolean=true): AnnotatedString{
        // If eqn_label throws, the module is reloaded, cached and called once more. If that also
        // fails, the raw label s is shown.
        val strLabel = try{ printing?.callAttr("eqn_label",s).toString() }catch(e:Exception){
            try{
                val printing = py.getModule("printing")
                this.printing = printing
                printing.callAttr("eqn_label",s).toString()
            }catch(e:Exception){
                e.printStackTrace()
                s
            }
        }
        // Text between [sub] markers is set as subscript, text between [sup] markers as superscript
        return buildAnnotatedString {
            // Even indices are outside the markers and odd ones inside, e.g. "F[sub]x[/sub]"
            // splits to ["F","x",""], so only "x" is subscripted. [sup] is parsed only outside
            // [sub] segments.
            strLabel.split("[sub]","[/sub]").forEachIndexed {i0,s0->
                if (i0%2==0){
                    s0.split("[sup]","[/sup]").forEachIndexed {i1,s1->
                        if (i1%2==0){
                            append(s1)
                        } else{
                            // z selects the serif script styles. The PyObject overload passes
                            // false to keep the default family.
                            withStyle(if (z)scriptStyleSuper else scriptStyleSuperNormie ){
                                append(s1)
                            }
                        }
                    }
                }
                else{
                    withStyle(if (z)scriptStyleSub else scriptStyleSubNormie){
                        append(s0)
                    }
                }
            }
    }
    }
    @Composable
    private fun equationLabel(obj: PyObject): AnnotatedString{
        return equationLabel(printing?.callAttr("eqn_label",obj).toString(),false)
    }
    private val scriptStyleSuperNormie = SpanStyle(
        fontSize = 12.sp,
        baselineShift = BaselineShift.Superscript
    )
    private val scriptStyleSuper = SpanStyle(
        fontSize = 12.sp,
        fontFamily = FontFamily.Serif,
        baselineShift = BaselineShift.Superscript
    )

    private val scriptStyleSubNormie = SpanStyle(
        fontSize = 12.sp,
        baselineShift = BaselineShift.Subscript
    )
    private val scriptStyleSub = SpanStyle(
        fontSize = 12.sp,
        fontFamily = FontFamily.Serif,
        baselineShift = BaselineShift.Subscript
    )
    private val capWidth = 8.dp
    @OptIn(ExperimentalPagerApi::class)
    @Composable
    fun Tabs() {
        // Order must match the page indices in the HorizontalPager's when block below.
        val tabData = arrayOf(
            "Symbols" to R.drawable.ic_baseline_hdr_auto_24,
            "Frames" to R.drawable.axis,
            "Points" to R.drawable.ic_baseline_circle_24,
            "Bodies" to R.drawable.cube,
            "Loads" to R.drawable.hammer,
            "Equations" to R.drawable.equal,
            "Plots" to R.drawable.chart_bell_curve
        )
        val pagerState = rememberPagerState()
        val scope = rememberCoroutineScope()

        Column {
            // The tab highlight follows the pager's current page, so swiping also moves the
            // selection.
            TabRow(
                selectedTabIndex = pagerState.currentPage,
                backgroundColor = themeColors().surface,
                contentColor = colorResource(id = R.color.indigo_500)
            ) {
                TabsContent(tabData, this@ReportComposables, pagerState, scope)
            }

            // count must equal tabData.size. With 7, the else branch is never reached.
            HorizontalPager(
                count = 7,
                state = pagerState
            ) { page ->
                when (page) {
                    0 -> Symbols()
                    1-> Frames()
                    2-> Points()
                    3-> Bodies()
                    4-> Loads()
                    5->Equations()
                    6-> Plots()
                    else -> {

                    }
                }
            }
        }
    }

    @Composable
    fun Header(header:String) {
        Text(
            text = header,
            modifier = Modifier.fillMaxWidth(),
            color = themeColors().primary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.h5
        )
    }
}
