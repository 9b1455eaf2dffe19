package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

/**
 * Only ever sets the flag to true; hiding help resets it elsewhere.
 */
internal class ShowHelpClick(private val showHelpDelegate: MutableState<Boolean>) : Function0<Unit> {
   public override fun invoke() {
      this.showHelpDelegate.value = true;
   }
}
