package com.zenritia.eva.net

/** One plan of the week, labelled with its date range. */
data class Goal(val start: String, val end: String, val body: String)
