package com.zenritia.eva.ui

/** Half of the given offset. */
private val HalveInt: (Int) -> Int = { it / 2 }
