package com.zenritia.eva.net

import com.zenritia.eva.data.Profile
import org.json.JSONObject

// Reads the profile returned after a profile update.
internal object UpdateProfileMapper : (JSONObject) -> Profile {
    /**
     * Same parsing as UpdateSettingsMapper, both delegating to Api.profile.
     */
    override fun invoke(o: JSONObject): Profile = Api.profile(o)
}
