package com.zenritia.eva.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.AicBuild
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult

/** Turns sharing of the build on or off; the build the server returns replaces its row,
 *  an error is shown as a toast. */
internal suspend fun aicBuildShareSet(
    token: String,
    build: AicBuild,
    on: Boolean,
    context: Context,
    builds: MutableState<List<AicBuild>>,
) {
    // Unlike renewal, an error here is shown.
    when (val r = Api.aicShare(token, build.id, on)) {
        is ApiResult.Ok -> {
            // Rows are matched by id, so a build missing from the list leaves it unchanged.
            builds.value = builds.value.map { if (it.id == r.value.id) r.value else it }
        }
        is ApiResult.Err -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
    }
}
