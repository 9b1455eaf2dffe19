/*
 * Draws one inbox row at a given index inside a swipe-to-dismiss box, followed by an indented
 * divider. A right-to-left swipe removes the conversation from the shared list state by assigning
 * a filtered copy of that list on the given scope. The swipe itself is always refused, so the box
 * springs back and only the list update makes the row disappear. Tapping the row passes its item
 * to onOpen.
 */
package com.zenritia.eva.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.InboxItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
class InboxItemContent(
    private val items: List<InboxItem>,
    private val scope: CoroutineScope,
    private val itemsState: MutableState<MutableList<InboxItem>>,
    private val token: String?,
    private val profile: Profile?,
    private val onOpen: (InboxItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val c = items[index]
        val state = rememberSwipeToDismissBoxState(
            confirmValueChange = { value ->
                if (value == SwipeToDismissBoxValue.EndToStart) {
                    scope.launch {
                        // Assigning a new list, rather than editing the old one in place, gives
                        // the MutableState a new value to publish; every item sharing this key is
                        // dropped.
                        itemsState.value =
                            itemsState.value.filter { it.key != c.key }.toMutableList()
                    }
                }
                false
            },
        )
        SwipeToDismissBox(
            state = state,
            backgroundContent = {
                val dir = state.dismissDirection
                if (dir != SwipeToDismissBoxValue.Settled) {
                    Row(
                        Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        HorizontalDivider(
                            modifier = Modifier.padding(
                                horizontal = 76.dp,
                            ),
                            thickness = 0.dp,
                            color = line,
                        )
                    }
                }
            },
        ) {
            // A missing profile gives an empty assistant name.
            InboxRow(c, false, profile?.assistantName ?: "", onClick = { onOpen(c) })
        }
        // Subtle divider between conversation rows.
        HorizontalDivider(
            color = line,
            modifier = Modifier.padding(
                start = 76.dp,
            ),
        )
    }
}
