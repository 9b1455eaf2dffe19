/*
 * Builds a WaitingView from two required arrays, keeping the JSON order of each: waiting entries
 * become OwedReply values and promises become PromiseItem values.
 */
package com.zenritia.eva.net

import org.json.JSONObject

// Conversations waiting on a reply, plus the open promises.
internal object WaitingViewMapper : (JSONObject) -> WaitingView {
    override fun invoke(o: JSONObject): WaitingView {
        val w = o.getJSONArray("waiting")
        val p = o.getJSONArray("promises")
        return WaitingView(
            (0 until w.length()).map {
                val c = w.getJSONObject(it)
                // Only key and label are required. A missing count defaults to 1, since to 0.0,
                // seen and ready to false, and the remaining strings to empty.
                OwedReply(
                    c.getString("key"), c.getString("label"), c.optString("app", ""),
                    since = c.optDouble("since", 0.0), preview = c.optString("preview", ""),
                    count = c.optInt("count", 1), seen = c.optBoolean("seen"),
                    brief = c.optString("brief", ""), ready = c.optBoolean("ready"),
                )
            },
            (0 until p.length()).map {
                val c = p.getJSONObject(it)
                // id and what must be present, while a missing due_at gives 0.0.
                PromiseItem(
                    id = c.getInt("id"), key = c.optString("key", ""),
                    who = c.optString("who", ""), what = c.getString("what"),
                    dueAt = c.optDouble("due_at", 0.0), overdue = c.optBoolean("overdue"),
                )
            },
        )
    }
}
