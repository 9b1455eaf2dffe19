package com.zenritia.eva.ui

import com.zenritia.eva.net.MediaItem

/**
 * List key for a voice note; the "a" prefix keeps it apart from a photo's "p" key for the same item.
 */
internal object VoiceNoteKey : (MediaItem) -> Any { override fun invoke(item: MediaItem): Any = "a" + item.id }
