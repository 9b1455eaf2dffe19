/*
 * Turns one conversation's JSON object into a ThreadView. Required fields are copied strictly,
 * optional ones get defaults, and the suggestions and messages arrays are mapped in their JSON
 * order.
 */
package com.zenritia.eva.net

import org.json.JSONObject

// One conversation: its handle, suggested replies and the chat lines in messages[].
internal object ThreadViewMapper : (JSONObject) -> ThreadView {
    override fun invoke(o: JSONObject): ThreadView {
        val msgs = o.getJSONArray("messages")
        val sugg = o.getJSONArray("suggestions")
        // A missing key, label or row, or a message's from, kind, text or at, throws
        // JSONException. A missing app becomes "SMS", thread, number and brief become empty, and
        // question becomes 0.
        return ThreadView(
            key = o.getString("key"), label = o.getString("label"),
            app = o.optString("app", "SMS"), row = o.getInt("row"),
            thread = o.optString("thread", ""), number = o.optString("number", ""),
            brief = o.optString("brief", ""),
            suggestions = (0 until sugg.length()).map { sugg.getString(it) },
            question = o.optInt("question", 0),
            messages = (0 until msgs.length()).map { i ->
                val m = msgs.getJSONObject(i)
                ChatLine(
                    from = m.getString("from"), kind = m.getString("kind"),
                    text = m.getString("text"), at = m.getDouble("at")
                )
            },
        )
    }
}
