/*
 * Builds a Work from the required working, waiting and upcoming arrays in order. Every field read
 * is required, so a missing one throws JSONException.
 */
package com.zenritia.eva.net

import org.json.JSONObject

// Current work, what it waits on, and upcoming timers.
internal object WorkMapper : (JSONObject) -> Work {
    /**
     * Throws if k is absent or any element is not an object.
     */
    private fun arr(o: JSONObject, k: String): List<JSONObject> {
        val a = o.getJSONArray(k)
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    override fun invoke(o: JSONObject): Work = Work(
        arr(o, "working").map { WorkItem(it.getInt("id"), it.getString("task"), it.getString("step")) },
        arr(o, "waiting").map { WaitingItem(it.getString("text"), it.getString("kind")) },
        arr(o, "upcoming").map {
            TimerItem(it.getInt("id"), it.getString("when"), it.getString("action"), it.getString("text"))
        },
    )
}
