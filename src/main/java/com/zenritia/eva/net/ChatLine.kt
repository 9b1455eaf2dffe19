/*
 * Chat message value with a factory that reads it from JSON.
 */
package com.zenritia.eva.net

import org.json.JSONObject

data class ChatLine(val from: String, val kind: String, val text: String, val at: Double) {
    companion object {
        /**
         * Throws JSONException if any of the four keys is absent.
         */
        fun from(m: JSONObject) = ChatLine(m.getString("from"), m.getString("kind"), m.getString("text"), m.getDouble("at"))
    }
}
