/*
 * Immutable value of kind, text and ago strings for one decision.
 */
package com.zenritia.eva.net

data class Decision(val kind: String, val text: String, val ago: String)
