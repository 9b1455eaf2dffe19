package com.zenritia.eva.notify

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat
import com.zenritia.eva.data.Session
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Posts the call-log rows newer than the last sync. */
object CallLogSync {
    private const val KEY_SYNCED = "callsSynced"

    fun sync(context: Context) {
        val token = Session(context).token ?: return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED) return
        val prefs = context.getSharedPreferences("calls", Context.MODE_PRIVATE)
        CoroutineScope(Dispatchers.IO).launch {
            val since = prefs.getLong(KEY_SYNCED, 0L)
            val rows = mutableListOf<JSONObject>()
            var newest = since
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION),
                "${CallLog.Calls.DATE} > ?", arrayOf(since.toString()), "${CallLog.Calls.DATE} ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    val date = c.getLong(3)
                    rows += JSONObject().put("number", c.getString(0) ?: "").put("name", c.getString(1) ?: "")
                        .put("type", c.getInt(2)).put("date", date).put("duration", c.getLong(4))
                    newest = maxOf(newest, date)
                }
            }
            if (rows.isEmpty()) return@launch
            if (Api.calls(token, rows) is ApiResult.Ok) prefs.edit().putLong(KEY_SYNCED, newest).apply()
        }
    }
}
