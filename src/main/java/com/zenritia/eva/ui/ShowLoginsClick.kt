package com.zenritia.eva.ui

import androidx.compose.runtime.MutableState

/**
 * Only ever sets the flag to true; closing the logins view resets it elsewhere.
 */
internal class ShowLoginsClick(private val showLoginsDelegate: MutableState<Boolean>) : Function0<Unit> {
   public override fun invoke() {
      this.showLoginsDelegate.value = true;
   }
}
