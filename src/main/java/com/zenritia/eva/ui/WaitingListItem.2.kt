package com.zenritia.eva.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.OwedReply

// Each row: swiping it passes the reply to onArchive, tapping the row body opens it.
fun WaitingListItem(
    items: List<OwedReply>,
    onArchive: (OwedReply) -> Unit,
    onOpen: (OwedReply) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val w = items[index]
    val archiveOnSwipe = remember(onArchive, w) { archiveOnSwipe(onArchive, w) }
    val swipe = rememberSwipeToDismissBoxState(confirmValueChange = archiveOnSwipe)
    SwipeToDismissBox(
        state = swipe,
        backgroundContent = { SwipeBackground(swipe) },
        content = { WaitingRow(w, onOpen) },
    )
    HorizontalDivider(
        color = line,
        modifier = Modifier.padding(start = 76.dp),
    )
}
