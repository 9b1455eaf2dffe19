package com.zenritia.eva.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.AgendaItem
import com.zenritia.eva.net.DayWeather
import java.time.LocalDate

/** Day header for the selected day, with its agenda items and weather. */
internal class TodayScreenItemContent(
    private val profile: Profile,
    private val items: List<AgendaItem>,
    private val dayState: MutableState<LocalDate>,
    private val weatherState: MutableState<Map<String, DayWeather>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Day selection callback, remembered until the day state changes
        val onDay = remember(dayState) { TodayScreenDaySelected(dayState) }
        DayHeader(
            profile,
            dayState.value,
            items,
            weatherState.value[dayState.value.toString()],
            onDay,
        )
    }
}
