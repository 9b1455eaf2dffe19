package com.zenritia.eva.net

/** A pending timer: when it fires, its action and its text. */
data class TimerItem(val id: Int, val at: String, val action: String, val text: String)
