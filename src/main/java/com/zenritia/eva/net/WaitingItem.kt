package com.zenritia.eva.net

/** One thing being waited on: its text and kind. */
data class WaitingItem(val text: String, val kind: String)
