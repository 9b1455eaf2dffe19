package com.zenritia.eva.notify

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.zenritia.eva.net.Api
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Shares where the phone is with the server. */
object Where {
    /** The newest location fix (with [fresh], a current one first) and its place name, sent to the server. */
    suspend fun share(context: Context, token: String, fresh: Boolean = false) {
        if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
            !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) return
        val lm = context.getSystemService(LocationManager::class.java) ?: return
        val fix = (if (fresh) current(context, lm) else null) ?: lastKnown(lm) ?: return
        val place = withContext(Dispatchers.IO) {
            try {
                @Suppress("DEPRECATION")
                Geocoder(context).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull()
                    ?.let { it.locality ?: it.getAddressLine(0) } ?: ""
            } catch (e: Exception) {
                ""
            }
        }
        Api.setLocation(token, fix.latitude, fix.longitude, place)
    }

    /** Whether the location may be read from the background worker. */
    fun grantedInBackground(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 29) granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    @Suppress("MissingPermission")
    private fun lastKnown(lm: LocationManager): Location? =
        lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }

    @Suppress("MissingPermission")
    private suspend fun current(context: Context, lm: LocationManager): Location? {
        val provider = lm.getProviders(true).firstOrNull() ?: return null
        return withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine { cont ->
                LocationManagerCompat.getCurrentLocation(
                    lm, provider, null as androidx.core.os.CancellationSignal?, ContextCompat.getMainExecutor(context),
                ) { cont.resume(it) }
            }
        }
    }
}
