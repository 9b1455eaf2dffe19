package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial Call Home view mode: "Month". */
internal object CallHomeViewState : () -> MutableState<String> {
    /**
     * Each call returns a fresh state holder, so callers never share one view mode.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("Month")
}
