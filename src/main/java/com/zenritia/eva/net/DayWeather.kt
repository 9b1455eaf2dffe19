/*
 * Integer triple of code, hi and lo for one day.
 */
package com.zenritia.eva.net

data class DayWeather(
    val code: Int,
    val hi: Int,
    val lo: Int,
)
