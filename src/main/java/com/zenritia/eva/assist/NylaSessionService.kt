/*
 * Creates a new NylaSession for each session request, ignoring the args bundle.
 */
package com.zenritia.eva.assist

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class NylaSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = NylaSession(this)
}
