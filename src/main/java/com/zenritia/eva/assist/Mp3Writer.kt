/*
 * Writes MP3 bytes to the file, replacing any existing contents.
 */
package com.zenritia.eva.assist

import java.io.File

internal fun writeMp3(file: File, mp3: ByteArray) = file.writeBytes(mp3)
