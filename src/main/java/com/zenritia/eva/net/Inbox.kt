package com.zenritia.eva.net

/** The inbox — one pinned item first, the other conversations after. */
data class Inbox(val nyla: InboxItem, val conversations: List<InboxItem>)
