/*
 * Draws one tab per page pair, tied to a shared PagerState: the tab whose index equals the current
 * page is selected, and tapping one moves the pager there. Each pair gives a title and an icon
 * drawable id; titles show only on tablets.
 */
package com.garrito.momdyn.ui.report

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Icon
import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import com.google.accompanist.pager.PagerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TabsContent(
  private val pages: Array<Pair<String, Int>>,
  private val composables: ReportComposables,
  private val pagerState: PagerState,
  private val coroutineScope: CoroutineScope
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Tab order follows the array, so pager page i must match pages[i].
    pages.forEachIndexed { index, _ ->
      val unselectedColor =
        if (isSystemInDarkTheme()) Color.DarkGray else Color.Gray

      Tab(
        selected = pagerState.currentPage == index,
        selectedContentColor = composables.themeColors().primaryVariant,
        unselectedContentColor = unselectedColor,
        onClick = { coroutineScope.launch { pagerState.scrollToPage(index) } },
        text = {
          if (composables.mainViewModel.isTablet)
            Text(
              pages[index].first,
              color = composables.themeColors().secondaryVariant
            )
        },
        icon =
        {
          Icon(
            painterResource(id = pages[index].second),
            "${pages[index].first.uppercase()} Tab"
          )
        }
      )
    }
  }
}
