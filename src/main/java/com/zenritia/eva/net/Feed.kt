package com.zenritia.eva.net

/** EVA's working log — the current task, finished tasks, activity steps and decisions. */
data class Feed(
    val current: CurrentTask?,
    val done: List<DoneTask>,
    val activity: List<ActivityStep>,
    val decisions: List<Decision>
)
