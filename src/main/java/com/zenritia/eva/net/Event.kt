/*
 * Pairs an event's kind and text body with its numeric creation time.
 */
package com.zenritia.eva.net

data class Event(val kind: String, val body: String, val createdAt: Double)
