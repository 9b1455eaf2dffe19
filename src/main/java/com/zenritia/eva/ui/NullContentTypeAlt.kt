package com.zenritia.eva.ui

// The default content type of `items(…)`: every cell is the same kind.
object NullContentTypeAlt : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
