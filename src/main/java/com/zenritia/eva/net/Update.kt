package com.zenritia.eva.net

/** One update: its kind, its text + how long ago. */
data class Update(val kind: String, val text: String, val ago: String)
