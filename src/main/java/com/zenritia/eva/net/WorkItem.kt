package com.zenritia.eva.net

/** One live task: the ask, and the step she's on right now. */
data class WorkItem(val id: Int, val task: String, val step: String)
