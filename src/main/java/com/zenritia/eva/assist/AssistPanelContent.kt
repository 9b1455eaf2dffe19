package com.zenritia.eva.assist

import androidx.compose.runtime.Composable
import com.zenritia.eva.data.Profile

// Content of the assist window: the panel for the signed-in profile.
@Composable
internal fun AssistActivity.AssistPanelContent(token: String, profile: Profile) {
    // Shows the panel for this token and profile.
    AssistPanel(token, profile)
}
