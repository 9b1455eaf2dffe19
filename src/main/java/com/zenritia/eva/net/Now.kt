package com.zenritia.eva.net

/** What EVA is doing *right now*. */
data class Now(val state: String, val text: String, val detail: String)
