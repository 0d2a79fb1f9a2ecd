/*
 * Draws one page of a tips pager as an elevated card holding a title and its tips. `TipsPage` is a
 * callable object whose `invoke` picks the title for the page index from `tipMapKeys`, wraps a
 * card with an accessibility description, and hands the title to `TipsCardContent`, which looks up
 * that title's tips in `tipsMap`. `tipsPage` builds a fresh `TipsPage` on each call and invokes it
 * with its receiver scope.
 */
package com.garrito.momdyn.ui.welcome

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.google.accompanist.pager.PagerScope

/**
 * Implements the composable `(PagerScope, Int) -> Unit` function type, so an instance can be
 * called like a page lambda.
 */
internal class TipsPage(
    private val welcome: WelcomeComposable,
    private val tipMapKeys: Array<String>,
    private val tipsDescription: String,
    private val tipsMap: Map<String, Array<String>>,
) : @Composable (PagerScope, Int) -> Unit {

    @Composable
    override fun invoke(pagerScope: PagerScope, page: Int) {
        // `page` must be a valid index into `tipMapKeys`, or this throws; page 0 shows the first
        // key.
        val tipsHeader = tipMapKeys[page]
        // The semantics lambda is remembered with `tipsDescription` as its key, so it is rebuilt
        // only when the description changes. Every page gets the same description.
        Card(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .fillMaxHeight()
                .fillMaxWidth()
                .semantics(
                    properties = remember<SemanticsPropertyReceiver.() -> Unit>(tipsDescription) {
                        { contentDescription = tipsDescription }
                    }
                ),
            backgroundColor = welcome.themeColors().surface,
            elevation = 8.dp,
        ) {
            TipsCardContent(welcome, tipsHeader, tipsMap)
        }
    }
}

/** One page of the tips pager: the card for the title at [page]. */
@Composable
internal fun PagerScope.tipsPage(
    page: Int,
    tipMapKeys: Array<String>,
    tipsDescription: String,
    welcome: WelcomeComposable,
    tipsMap: Map<String, Array<String>>,
) = TipsPage(welcome, tipMapKeys, tipsDescription, tipsMap)(this, page)

/** The tip card's text: the title, then each of its tips. */
@Composable
internal fun TipsCardContent(welcome: WelcomeComposable, tipsHeader: String, tipsMap: Map<String, Array<String>>) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(text = tipsHeader, color = welcome.themeColors().primary, style = MaterialTheme.typography.h6)
        // A title with no entry in the map, or an empty array, leaves only the title on the card.
        tipsMap[tipsHeader]?.forEach {
            Text(text = it, modifier = Modifier.padding(top = 8.dp), color = welcome.themeColors().onSurface, style = MaterialTheme.typography.body1)
        }
    }
}
