package com.zenritia.eva.net

import org.json.JSONObject

/** What EVA is doing *right now*. */
data class Now(val state: String, val text: String, val detail: String) {
    companion object {
        fun from(o: JSONObject) = Now(o.getString("state"), o.optString("text", ""), o.optString("detail", ""))
    }
}
