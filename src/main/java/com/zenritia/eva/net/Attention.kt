/*
 * Immutable value holding one attention item's strings and an answerable flag.
 */
package com.zenritia.eva.net

data class Attention(
    val kind: String,
    val qkind: String,
    val text: String,
    val detail: String,
    val answerable: Boolean,
    val ago: String,
)
