package com.zenritia.eva.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.AgendaItem
import com.zenritia.eva.net.DayWeather
import java.time.LocalDate

/** Day header for the selected day, with its agenda items and weather. */
private class TodayScreenItemContent(
    private val profile: Profile?,
    private val items: List<AgendaItem>,
    private val dayState: MutableState<LocalDate>,
    private val weatherState: MutableState<Map<String, DayWeather>>,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C308@14355L12,308@14291L77:TodayScreen.kt#gx4em3")
        // When the parameters are unchanged and the composer may skip, reuse the previous output.
        if (changed and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    672520737
                    ,
                    changed
                    ,
                    -1
                    ,
                    "com.zenritia.eva.ui.TodayScreen.<anonymous>.<anonymous>.<anonymous> (TodayScreen.kt:308)"
                )
            }
            // Day selection callback, remembered until the day state changes
            composer.startReplaceableGroup(2088881340)
            sourceInformation(composer, "CC(remember):TodayScreen.kt#9igjgp")
            // A changed day state forces a new callback; otherwise the remembered one is reused.
            val invalid = composer.changed(dayState)
            val cached = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onDay = (if (!invalid && cached !== Composer.Empty) {
                cached
            } else {
                TodayScreenDaySelected(dayState).also { composer.updateRememberedValue(it) }
            }) as (LocalDate) -> Unit
            composer.endReplaceableGroup()
            DayHeader(
                profile,
                dayState.value,
                items,
                weatherState.value[dayState.value.toString()],
                onDay,
                composer,
                576,
            )
            // Closes the trace section opened above only if tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
