package com.zenritia.eva.data

/** The signed-in profile and its settings. */
data class Profile(
    val name: String,
    val phone: String,
    val assistantName: String,
    val agentNumber: String?,
    val settings: Settings = Settings(),
)
