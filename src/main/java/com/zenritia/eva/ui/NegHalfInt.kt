package com.zenritia.eva.ui

/** Minus half of the given offset. */
private val NegHalfInt: (Int) -> Int = { -it / 2 }
