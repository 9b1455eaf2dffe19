package com.zenritia.eva.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenritia.eva.net.AgendaItem
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** The day's list: the timeline of timed items, then the to-dos under a header that folds them. */
fun LazyListScope.dayAgenda(
    items: List<AgendaItem>,
    isToday: Boolean,
    isPast: Boolean,
    now: LocalTime,
    me: String,
    onOpen: (AgendaItem) -> Unit,
    onTick: (AgendaItem) -> Unit,
    onHandle: (AgendaItem) -> Unit,
    tasksOpen: Boolean,
    onToggleTasks: () -> Unit,
) {
    val timed = items.filterNot { it.isTodo() }
    val todos = items.filter { it.isTodo() }
    if (timed.isNotEmpty() || isToday) item(key = "timeline") {
        Column { DayAgendaPanel(isToday, timed, now, isPast, me, onOpen)(this) }
    }
    if (todos.isNotEmpty()) {
        item(key = "todos") {
            Text(
                "TO-DOS (${todos.size}) " + if (tasksOpen) "▾" else "▸",
                color = muted, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clickable(onClick = onToggleTasks).padding(start = 4.dp, top = 8.dp),
            )
        }
        if (tasksOpen) items(todos, key = { "task-" + it.kind + it.id }) { TaskRow(it, me, onOpen, onTick, onHandle) }
    }
}

@Composable
fun TimelineRow(e: AgendaItem, me: String, isPast: Boolean, isCurrent: Boolean, showGapAfter: Boolean, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Text(
            if (e.time.isBlank()) "all day" else listOf(e.time, e.endTime).filter { it.isNotBlank() }.joinToString("–"),
            Modifier.width(88.dp), color = if (isCurrent) accent else muted, style = MaterialTheme.typography.labelMedium,
        )
        Column(Modifier.weight(1f)) {
            Text(
                e.title, color = if (isPast) muted else ink,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
            )
            if (e.location.isNotBlank()) Text(e.location, color = muted, style = MaterialTheme.typography.bodySmall)
            if (e.working) Text("$me is on it", color = accent, style = MaterialTheme.typography.labelSmall)
        }
    }
    if (showGapAfter) Spacer(Modifier.height(12.dp))
}

@Composable
fun NowMarker(now: LocalTime) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(accent, CircleShape))
        Text(
            "Now · " + now.format(DateTimeFormatter.ofPattern("h:mm a")),
            Modifier.padding(horizontal = 8.dp), color = accent, style = MaterialTheme.typography.labelSmall,
        )
        HorizontalDivider(Modifier.weight(1f), color = accent)
    }
}

/** The time of an "HH:mm" string, or null when it has none. */
fun timeOf(s: String): LocalTime? = runCatching { LocalTime.parse(s) }.getOrNull()

/** To-dos are tasks; everything else sits on the timeline. */
fun AgendaItem.isTodo(): Boolean = kind == "task"

/** Overdue, or a to-do due earlier today. */
fun lateFlag(item: AgendaItem, today: LocalDate, now: LocalTime): Boolean =
    item.overdue || (item.isTodo() && item.date == today.toString() && timeOf(item.time)?.isBefore(now) == true)

@Composable
fun TaskRow(
    item: AgendaItem,
    me: String,
    onOpen: (AgendaItem) -> Unit,
    onComplete: (AgendaItem) -> Unit,
    onHandle: (AgendaItem) -> Unit,
) {
    val ticked = remember(item) { mutableStateOf(false) }
    val anim = remember { Animatable(1f) }
    LaunchedEffect(ticked.value) { if (ticked.value) bounce(anim) }
    val pop = anim.asState()
    val haptics = LocalHapticFeedback.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = TaskRowOpenAction(onOpen, item)),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(onClick = TaskRowCompleteAction(haptics, onComplete, item, ticked)) { TaskRowCheckIcon(item, ticked, pop)() }
        Column(Modifier.weight(1f)) {
            Text(item.title, color = if (ticked.value) muted else ink)
            val sub = listOf(item.due, item.notes).filter { it.isNotBlank() }.joinToString(" · ")
            if (sub.isNotBlank()) Text(sub, color = if (item.overdue) overdue else muted, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = TaskRowHandleAction(onHandle, item)) { TaskRowHandleIcon(me)() }
    }
}
