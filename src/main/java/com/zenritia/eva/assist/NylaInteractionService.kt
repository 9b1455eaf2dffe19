/*
 * A voice interaction service with no overrides, so platform defaults apply.
 */
package com.zenritia.eva.assist

import android.service.voice.VoiceInteractionService

class NylaInteractionService : VoiceInteractionService()
