/*
 * Sends a fixed request to plan the rest of the selected month through Api.handle and shows the
 * outcome in a snackbar. The month is written as its full name in the default locale. On success
 * the snackbar names me; otherwise it shows the error's message.
 */
package com.zenritia.eva.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import java.time.YearMonth
import java.time.format.DateTimeFormatter

internal suspend fun planMonthSnackbar(
    token: String,
    snackbar: SnackbarHostState,
    me: String,
    month: MutableState<YearMonth>,
) {
    val text = "Look at my calendar and to-dos for the rest of " +
        month.value.format(DateTimeFormatter.ofPattern("MMMM")) +
        ". Spot busy and empty stretches, clashes and deadlines; " +
        "suggest when to do each to-do, add tasks for prep I'll need, " +
        "and take on whatever you can for me this month."
    // The snackbar appears only after this call returns.
    val result = Api.handle(token, "Plan my month", text, "")
    snackbar.showSnackbar(
        if (result is ApiResult.Ok) "$me is on it: Plan my month"
        else (result as ApiResult.Err).message
    )
}
