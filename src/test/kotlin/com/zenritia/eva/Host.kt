package com.zenritia.eva

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import stubs.EvaServer

/** What Android and the server would be: the stand-in server, and the host part Robolectric skips. */
object Host {
    /** One stand-in for the run; `Api` reads its address once, from the `eva.api.base` setting. */
    val server: EvaServer by lazy { EvaServer().also { System.setProperty("eva.api.base", it.url) } }

    /** Starts the content providers the manifest declares, in their init order, as at process start. */
    fun startProviders() {
        server
        val app = ApplicationProvider.getApplicationContext<Application>()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers.orEmpty().sortedByDescending { it.initOrder }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }
}
