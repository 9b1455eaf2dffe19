package com.zenritia.eva.ui

import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult

/** Save the reply-to-me setting and pass the updated profile on. */
internal suspend fun updateReplyToMe(token: String, on: Boolean, onProfile: (Profile) -> Unit) {
    val r = Api.updateSettings(token, on)
    // A failed save is dropped silently, so onProfile only sees saved profiles.
    if (r is ApiResult.Ok) onProfile(r.value)
}
