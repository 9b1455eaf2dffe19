package com.zenritia.eva.net

/** One saved login: its id, site and username. */
data class SavedLogin(val id: String, val site: String, val username: String)
