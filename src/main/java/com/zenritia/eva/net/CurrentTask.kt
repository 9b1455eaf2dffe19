/*
 * Three-string value holding a task, its ago text and activity.
 */
package com.zenritia.eva.net

data class CurrentTask(
    val task: String,
    val ago: String,
    val activity: String,
)
