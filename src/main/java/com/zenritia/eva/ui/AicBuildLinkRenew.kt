package com.zenritia.eva.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.AicBuild
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult

/** Makes a new share link for the build; the old link stops working. The build the server
 *  returns replaces its row in the list. */
internal suspend fun aicBuildLinkRenew(
    token: String,
    build: AicBuild,
    context: Context,
    builds: MutableState<List<AicBuild>>,
) {
    // Both flags are set: sharing stays on and reset asks for a new link. An error changes
    // nothing and shows no toast.
    when (val r = Api.aicShare(token, build.id, enabled = true, reset = true)) {
        is ApiResult.Ok -> r.value.let { u ->
            builds.value = builds.value.map { if (it.id == u.id) u else it }
            // The toast shows only after the row is replaced.
            Toast.makeText(context, "New link made; the old one stopped working.", Toast.LENGTH_SHORT).show()
        }
        else -> {}
    }
}
