/*
 * Remembers a pager state fixed at exactly three pages, kept across recompositions, for the feed
 * panel.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable

@Composable
internal fun rememberEvaFeedPanelPagerState(): PagerState = rememberPagerState(
    pageCount = { 3 },
)
