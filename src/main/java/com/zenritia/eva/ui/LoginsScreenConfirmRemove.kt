/*
 * Returns a callback that first clears the pending removal id and then launches, in the given
 * scope, a server delete of the saved login by its id. Success calls onChanged, an error shows its
 * message as a short toast, and any other result does nothing.
 */
package com.zenritia.eva.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.SavedLogin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun loginsScreenConfirmRemove(
    scope: CoroutineScope,
    removing: MutableState<String?>,
    token: String,
    login: SavedLogin,
    onChanged: () -> Unit,
    context: Context,
): () -> Unit = {
    removing.value = null
    scope.launch {
        val r = Api.deleteLogin(token, login.id)
        if (r is ApiResult.Ok) {
            onChanged()
        } else if (r is ApiResult.Err) {
            Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
    }
}
