/*
 * Bundles a list of owed replies with a list of promises in one value.
 */
package com.zenritia.eva.net

data class WaitingView(
    val waiting: List<OwedReply>,
    val promises: List<PromiseItem>,
)
