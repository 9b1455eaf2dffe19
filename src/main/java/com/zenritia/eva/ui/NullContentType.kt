package com.zenritia.eva.ui

// The default content type of `items(…)`: every cell is the same kind.
object NullContentType : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
