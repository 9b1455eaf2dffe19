package com.zenritia.eva.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.zenritia.eva.net.AgendaItem

import java.time.LocalTime

/**
 * The timeline for one day: on today a "now" marker is placed between the events that have
 * already started and the upcoming ones, then the events themselves, each flagged as past,
 * prominent (current or next) and whether it is the last row before the end.
 */
internal class DayAgendaPanel(
    private val isToday: Boolean,
    private val items: List<AgendaItem>,
    private val now: LocalTime,
    private val isPast: Boolean,
    private val me: String,
    private val onOpen: (AgendaItem) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The earliest event that hasn't started yet; events without a parsable time count as started.
        val next = if (isToday) items.indexOfFirst { (timeOf(it.time) ?: LocalTime.MIN).isAfter(now) } else -1
        // Where the "Right now" line goes in the timeline. Items *before* it have already started.
        val nowAt = if (isToday) (if (next == -1) items.size else next) else -1
        items.forEachIndexed { idx, e ->
            if (idx == nowAt) NowMarker(now = now)
            val start = timeOf(e.time)
            val end = timeOf(e.endTime) ?: start
            // An event with no parsable start or end time is never marked past on today, because
            // end stays null.
            val isPastEvt = isPast || (isToday && end != null && !now.isBefore(end))
            // Current means start <= now < end; an event with no end time takes its start as the
            // end, so it is never current.
            val isCurrent = isToday && start != null && !now.isBefore(start) && end != null && now.isBefore(end)
            val prominent = isCurrent || idx == next
            // The gap goes after the last row only when the now marker is placed within the list
            // or not at all.
            val beforeGap = idx == items.lastIndex && nowAt != items.size
            TimelineRow(e = e, me = me, isPast = isPastEvt, isCurrent = prominent, showGapAfter = beforeGap, onOpen = DayAgendaOpenAction(onOpen, e))
        }
        // When every event has started, or the list is empty, the marker comes after the final
        // row.
        if (nowAt == items.size) NowMarker(now = now)
    }
}
