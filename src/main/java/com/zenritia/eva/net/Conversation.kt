/*
 * Immutable value for one conversation entry, with a numeric at timestamp.
 */
package com.zenritia.eva.net

data class Conversation(val key: String, val label: String, val preview: String, val at: Double)
