package com.zenritia.eva.notify

/** Phone-number checks for the senders of incoming messages. */
object Contacts {
    /** Two numbers are the same phone when their last ten digits match; a null never matches. */
    fun samePhone(a: String?, b: String): Boolean {
        val x = a?.filter { it.isDigit() }?.takeLast(10) ?: return false
        return x.isNotEmpty() && x == b.filter { it.isDigit() }.takeLast(10)
    }

    /** Only digits and phone punctuation, with enough digits to be a number. */
    fun looksLikePhone(s: String): Boolean =
        s.all { it.isDigit() || it in "+ -()." } && s.count { it.isDigit() } >= 7
}
