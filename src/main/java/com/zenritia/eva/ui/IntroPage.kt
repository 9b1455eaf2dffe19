package com.zenritia.eva.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One page of the intro. */
private data class IntroPage(val icon: ImageVector, val title: String, val body: String)
