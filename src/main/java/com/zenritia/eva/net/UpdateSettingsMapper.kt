package com.zenritia.eva.net

import com.zenritia.eva.data.Profile
import org.json.JSONObject

// Reads the profile returned after a settings update.
internal object UpdateSettingsMapper : (JSONObject) -> Profile {
    /**
     * Same parsing as UpdateProfileMapper, both delegating to Api.profile.
     */
    override fun invoke(o: JSONObject): Profile = Api.profile(o)
}
