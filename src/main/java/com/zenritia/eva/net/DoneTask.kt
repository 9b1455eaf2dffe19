/*
 * Four-string value for one done task with result, status and ago.
 */
package com.zenritia.eva.net

data class DoneTask(val task: String, val result: String, val status: String, val ago: String)
