/*
 * Sets up the app's notification channels, posts quiet status notes, and links or unlinks this
 * device's Firebase push token with the server through Api. ensureChannel deletes the old channel
 * and creates the alert and status channels only when they are missing, so calling it again does
 * little. status calls it first so the STATUS channel exists before posting. register and forget
 * fetch the current token asynchronously and then call the server on an IO coroutine, so both
 * return before that work finishes.
 */
package com.zenritia.eva.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zenritia.eva.net.Api
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Push plumbing: channels, token registration, and local status
 * notifications.
 */
object NylaPush {
    const val CHANNEL = "nyla_alerts"
    const val STATUS = "nyla_status"
    private const val OLD_CHANNEL = "nyla_messages"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Remove the channel used by earlier versions.
        if (manager.getNotificationChannel(OLD_CHANNEL) != null) {
            manager.deleteNotificationChannel(OLD_CHANNEL)
        }
        // An existing channel is left as it is, so changes made here to its name, importance or
        // vibration do not reach devices that already have it.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            val alerts = NotificationChannel(
                CHANNEL,
                "Nyla",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Messages, alerts and questions from Nyla"
                enableVibration(true)
                // The pattern alternates off and on times in milliseconds: start at once, buzz
                // 250, pause 150, buzz 250.
                vibrationPattern = longArrayOf(0, 250, 150, 250)
            }
            manager.createNotificationChannel(alerts)
        }
        // Quiet channel for status confirmations that should not make a
        // sound on their own (low importance).
        if (manager.getNotificationChannel(STATUS) == null) {
            val trail = NotificationChannel(
                STATUS,
                "Nyla confirmations",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Quiet notes, like a reply that was sent"
            }
            manager.createNotificationChannel(trail)
        }
    }

    /** A quiet, self-expiring confirmation. */
    fun status(context: Context, title: String, body: String) {
        ensureChannel(context)
        val note = NotificationCompat.Builder(context, STATUS)
            .setSmallIcon(android.R.drawable.ic_menu_send)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            // Reclaim it from the shade after an hour.
            .setTimeoutAfter(60L * 60L * 1000L)
            .build()
        // The id is the current time in milliseconds modulo 100000, so ids repeat about every 100
        // seconds and a note that gets the same id replaces the earlier one. A SecurityException,
        // such as when notification permission is denied, drops the note without any error.
        try {
            NotificationManagerCompat.from(context)
                .notify((System.currentTimeMillis() % 100000).toInt(), note)
        } catch (_: SecurityException) {
        }
    }

    /** Registers this device's push token with the server. */
    fun register(sessionToken: String) {
        // Only a success listener is attached, so nothing is sent if the token fetch fails.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { pushToken ->
            CoroutineScope(Dispatchers.IO).launch {
                Api.registerDevice(sessionToken, pushToken)
            }
        }
    }

    /** Unlinks this device's push token from the server. */
    fun forget(sessionToken: String) {
        // The token is fetched at call time, so this unlinks whatever token the device holds now.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { pushToken ->
            CoroutineScope(Dispatchers.IO).launch {
                Api.forgetDevice(sessionToken, pushToken)
            }
        }
    }
}
