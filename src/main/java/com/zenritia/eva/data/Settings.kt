package com.zenritia.eva.data

/** The persisted assistant settings. */
data class Settings(
    val replyToMe: Boolean = true,
    val browser: Boolean = false,
    val assistantRole: String = "",
    val assistantMood: String = "",
    val speechRate: Double = 1.0,
    /** SMS access switch. */
    val smsAccess: Boolean = false,
    /** Email access switch. */
    val emailAccess: Boolean = false,
    /** Google account consent switch. */
    val google: Boolean = false,
    /** The connected Google account's address ("" by default). */
    val googleEmail: String = "",
    /** Whether Google is available. */
    val googleAvailable: Boolean = false,
    /** Gmail access switch. */
    val gmail: Boolean = false,
    /** Missed-call threshold. */
    val missedCallAfter: Int = 3,
    /** Do Not Disturb handling for calls. */
    val dndCalls: Boolean = false,
    /** Do Not Disturb handling for texts. */
    val dndTexts: Boolean = false,
    /** AIC switch. */
    val aic: Boolean = false,
    /** The connected AIC account's email ("" by default). */
    val aicEmail: String = "",
    /** Whether AIC is available. */
    val aicAvailable: Boolean = false,
    /** AIC credit balance. */
    val credits: Int = 0,
    /** Send results by SMS. */
    val resultsBySms: Boolean = false,
    /** Check-in calls per day. */
    val pileupCallsPerDay: Int = 4,
    /** Automation opt-in. */
    val autoWork: Boolean = true,
)
