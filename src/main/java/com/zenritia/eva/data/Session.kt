/*
 * Persists a login token, onboarding flags and the user's Profile in a private SharedPreferences
 * file, with one flat key per field. Each property reads straight from the preferences on every
 * access and writes through its own editor with apply, so no value is cached in memory. The
 * profile property flattens Profile and its Settings into separate keys and rebuilds them on read,
 * using the same defaults as Settings. Signing out wipes the whole file except the intro flag.
 */
package com.zenritia.eva.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Lightweight persisted session: the auth token plus the current profile,
 * backed by [SharedPreferences].
 */
class Session(context: Context) {
    /**
     * Every property shares this one "session" file, and MODE_PRIVATE makes it readable only by
     * this app.
     */
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * Null means no token is stored. Assigning null passes null to putString, which
     * SharedPreferences treats as removing the key.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    /** True once the first-launch welcome has been seen. */
    var introSeen: Boolean
        get() = prefs.getBoolean(KEY_INTRO, false)
        set(value) = prefs.edit().putBoolean(KEY_INTRO, value).apply()

    /** True once the first-run setup has been marked done. */
    var setupDone: Boolean
        get() = prefs.getBoolean(KEY_SETUP_DONE, false)
        set(value) = prefs.edit().putBoolean(KEY_SETUP_DONE, value).apply()

    /** Permission-bundle version the user last walked. Older installs (which
     *  set `permissionsSeen`) read as version 1, otherwise 0. */
    var permissionsVersion: Int
        get() = prefs.getInt(
            KEY_PERMISSIONS_VERSION,
            if (prefs.getBoolean(KEY_PERMISSIONS_SEEN, false)) 1 else 0,
        )
        set(value) = prefs.edit().putInt(KEY_PERMISSIONS_VERSION, value).apply()

    /**
     * A profile exists exactly when the name key is present, and every other field falls back to a
     * default when its key is missing.
     */
    var profile: Profile?
        get() {
            // A missing name returns null even if leftover settings keys remain, so the name key
            // must be written for any profile to read back.
            val name = prefs.getString(KEY_NAME, null) ?: return null
            // Fallbacks match the Settings defaults, such as missedCallAfter 3, pileupCallsPerDay
            // 4 and autoWork true, so a partly stored profile reads like a fresh Settings;
            // assistantName falls back to "Nyla".
            return Profile(
                name = name,
                phone = prefs.getString(KEY_PHONE, "") ?: "",
                assistantName = prefs.getString(KEY_AGENT_NAME, "Nyla") ?: "",
                agentNumber = prefs.getString(KEY_AGENT_NUMBER, null),
                settings = Settings(
                    replyToMe = prefs.getBoolean(KEY_REPLY_TO_ME, true),
                    browser = prefs.getBoolean(KEY_BROWSER, false),
                    assistantRole = prefs.getString(KEY_ROLE, "") ?: "",
                    assistantMood = prefs.getString(KEY_MOOD, "") ?: "",
                    speechRate = prefs.getFloat(KEY_RATE, 1.0f).toDouble(),
                    smsAccess = prefs.getBoolean(KEY_SMS, false),
                    emailAccess = prefs.getBoolean(KEY_EMAIL_ACCESS, false),
                    google = prefs.getBoolean(KEY_GOOGLE, false),
                    googleEmail = prefs.getString(KEY_GOOGLE_EMAIL, "") ?: "",
                    googleAvailable = prefs.getBoolean(KEY_GOOGLE_AVAILABLE, false),
                    gmail = prefs.getBoolean(KEY_GMAIL, false),
                    missedCallAfter = prefs.getInt(KEY_MISSED_CALL_AFTER, 3),
                    dndCalls = prefs.getBoolean(KEY_DND_CALLS, false),
                    dndTexts = prefs.getBoolean(KEY_DND_TEXTS, false),
                    aic = prefs.getBoolean(KEY_AIC, false),
                    aicEmail = prefs.getString(KEY_AIC_EMAIL, "") ?: "",
                    aicAvailable = prefs.getBoolean(KEY_AIC_AVAILABLE, false),
                    credits = prefs.getInt(KEY_CREDITS, 0),
                    resultsBySms = prefs.getBoolean(KEY_RESULTS_BY_SMS, false),
                    pileupCallsPerDay = prefs.getInt(KEY_PILEUP_CALLS_PER_DAY, 4),
                    autoWork = prefs.getBoolean(KEY_AUTO_WORK, true),
                ),
            )
        }
        set(p) {
            // One editor collects every put or remove, and the trailing apply writes them as a
            // single batch, so a later read never sees half a profile.
            prefs.edit().apply {
                if (p == null) {
                    // Clearing removes only the profile and settings keys; the token, intro, setup
                    // and permission values stay.
                    listOf(
                        KEY_NAME, KEY_PHONE, KEY_AGENT_NAME, KEY_AGENT_NUMBER,
                        KEY_REPLY_TO_ME, KEY_BROWSER, KEY_ROLE, KEY_MOOD, KEY_RATE,
                        KEY_SMS, KEY_EMAIL_ACCESS, KEY_GOOGLE, KEY_GOOGLE_EMAIL,
                        KEY_GOOGLE_AVAILABLE, KEY_GMAIL, KEY_MISSED_CALL_AFTER,
                        KEY_DND_CALLS, KEY_DND_TEXTS, KEY_AIC, KEY_AIC_EMAIL,
                        KEY_AIC_AVAILABLE, KEY_CREDITS, KEY_RESULTS_BY_SMS,
                        KEY_PILEUP_CALLS_PER_DAY, KEY_AUTO_WORK,
                    ).forEach { remove(it) }
                } else {
                    putString(KEY_NAME, p.name)
                    putString(KEY_PHONE, p.phone)
                    putString(KEY_AGENT_NAME, p.assistantName)
                    // A null agentNumber removes its key, so the getter reads it back as null.
                    putString(KEY_AGENT_NUMBER, p.agentNumber)
                    putBoolean(KEY_REPLY_TO_ME, p.settings.replyToMe)
                    putBoolean(KEY_BROWSER, p.settings.browser)
                    putString(KEY_ROLE, p.settings.assistantRole)
                    putString(KEY_MOOD, p.settings.assistantMood)
                    // The value is stored as a Float, so precision drops: 1.1 reads back as about
                    // 1.100000023841858.
                    putFloat(KEY_RATE, p.settings.speechRate.toFloat())
                    putBoolean(KEY_SMS, p.settings.smsAccess)
                    putBoolean(KEY_EMAIL_ACCESS, p.settings.emailAccess)
                    putBoolean(KEY_GOOGLE, p.settings.google)
                    putString(KEY_GOOGLE_EMAIL, p.settings.googleEmail)
                    putBoolean(KEY_GOOGLE_AVAILABLE, p.settings.googleAvailable)
                    putBoolean(KEY_GMAIL, p.settings.gmail)
                    putInt(KEY_MISSED_CALL_AFTER, p.settings.missedCallAfter)
                    putBoolean(KEY_DND_CALLS, p.settings.dndCalls)
                    putBoolean(KEY_DND_TEXTS, p.settings.dndTexts)
                    putBoolean(KEY_AIC, p.settings.aic)
                    putString(KEY_AIC_EMAIL, p.settings.aicEmail)
                    putBoolean(KEY_AIC_AVAILABLE, p.settings.aicAvailable)
                    putInt(KEY_CREDITS, p.settings.credits)
                    putBoolean(KEY_RESULTS_BY_SMS, p.settings.resultsBySms)
                    putInt(KEY_PILEUP_CALLS_PER_DAY, p.settings.pileupCallsPerDay)
                    putBoolean(KEY_AUTO_WORK, p.settings.autoWork)
                }
            }.apply()
        }

    /**
     * SharedPreferences performs clear before the editor's puts, so the intro flag survives even
     * though clear is called first. The token, setupDone and permissionsVersion are all erased.
     */
    fun signOut() {
        // Drop the session and profile, but keep the intro-seen flag.
        prefs.edit().clear().putBoolean(KEY_INTRO, true).apply()
    }

    /**
     * These strings are the key names saved on the device; renaming one leaves values already
     * saved under the old name unread.
     */
    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_NAME = "name"
        const val KEY_PHONE = "phone"
        const val KEY_AGENT_NAME = "assistantName"
        const val KEY_AGENT_NUMBER = "agentNumber"
        const val KEY_INTRO = "introSeen"
        /**
         * Read only as the fallback for permissionsVersion; nothing in this class writes it.
         */
        const val KEY_PERMISSIONS_SEEN = "permissionsSeen"
        const val KEY_PERMISSIONS_VERSION = "permissionsVersion"
        const val KEY_SETUP_DONE = "setupDone"
        const val KEY_REPLY_TO_ME = "replyToMe"
        const val KEY_BROWSER = "browser"
        const val KEY_ROLE = "assistantRole"
        const val KEY_MOOD = "assistantMood"
        const val KEY_RATE = "speechRate"
        const val KEY_SMS = "smsAccess"
        const val KEY_EMAIL_ACCESS = "emailAccess"
        const val KEY_GOOGLE = "google"
        const val KEY_GOOGLE_EMAIL = "googleEmail"
        const val KEY_GOOGLE_AVAILABLE = "googleAvailable"
        const val KEY_GMAIL = "gmail"
        const val KEY_MISSED_CALL_AFTER = "missedCallAfter"
        const val KEY_DND_CALLS = "dndCalls"
        const val KEY_DND_TEXTS = "dndTexts"
        const val KEY_AIC = "aic"
        const val KEY_AIC_EMAIL = "aicEmail"
        const val KEY_AIC_AVAILABLE = "aicAvailable"
        const val KEY_CREDITS = "credits"
        const val KEY_RESULTS_BY_SMS = "resultsBySms"
        const val KEY_PILEUP_CALLS_PER_DAY = "pileupCallsPerDay"
        const val KEY_AUTO_WORK = "autoWork"
    }
}
