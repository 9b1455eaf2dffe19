package com.zenritia.eva.ui

import com.zenritia.eva.net.Api
import com.zenritia.eva.net.PromiseItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Waiting-screen row actions: the list key of a promise, opening it,
 *  and marking it done. */
fun promiseKey(it: PromiseItem): String = "p" + it.id

fun openPromiseAction(onOpen: (String) -> Unit, p: PromiseItem): () -> Unit = { onOpen(p.key) }

/**
 * onChanged runs inside the launched coroutine only after setPromise returns; if that call throws,
 * onChanged is skipped and the list is not refreshed.
 */
fun promiseDoneAction(
    scope: CoroutineScope, token: String, p: PromiseItem, onChanged: () -> Unit
): () -> Unit = { scope.launch { Api.setPromise(token, p.id, "done"); onChanged() } }
