package com.zenritia.eva.location

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.zenritia.eva.data.Session
import com.zenritia.eva.notify.Where
import java.util.concurrent.TimeUnit

/**
 * Periodic background job that shares the phone's location with the server.
 *
 * It runs every 30 minutes while the battery is not low, and only does work when
 * a session token exists and background location access has been granted.
 */
class LocationWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Always returns success, even when skipped, so WorkManager never retries or backs off; the
     * next run simply waits for the following period.
     */
    override suspend fun doWork(): Result {
        // Not logged in, or no background location access — nothing to do.
        val token = Session(applicationContext).token ?: return Result.success()
        if (!Where.grantedInBackground(applicationContext)) return Result.success()

        // The third argument is passed as true only from this background path.
        Where.share(applicationContext, token, true)
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            // Thirty minutes is above WorkManager's fifteen-minute floor for periodic work.
            val req = PeriodicWorkRequestBuilder<LocationWorker>(30, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
                .build()
            // KEEP makes repeated schedule calls harmless: an already enqueued job keeps its
            // timing instead of being replaced.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "nyla_location", ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
