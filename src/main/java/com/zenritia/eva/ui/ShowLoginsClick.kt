/*
 * Click handler that sets the shared showLogins state to true.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal class ShowLoginsClick(private val showLogins: MutableState<Boolean>) : () -> Unit {
   override fun invoke() {
      showLogins.value = true
   }
}
