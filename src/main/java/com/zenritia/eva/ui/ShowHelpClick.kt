/*
 * Click handler that sets the shared showHelp state to true.
 */
package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

internal class ShowHelpClick(private val showHelp: MutableState<Boolean>) : () -> Unit {
   override fun invoke() {
      showHelp.value = true
   }
}
