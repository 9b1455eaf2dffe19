package com.zenritia.eva.net

/** What she's working on, waiting on, and coming up. */
data class Work(
    val working: List<WorkItem>,
    val waiting: List<WaitingItem>,
    val upcoming: List<TimerItem>,
)
