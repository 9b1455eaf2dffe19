/*
 * Upper-cases a name's first character using the root locale; an empty name throws.
 */
package com.zenritia.eva.ui

import java.util.Locale

internal object InitialLetter : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence =
        name.first().toString().uppercase(Locale.ROOT)
}
