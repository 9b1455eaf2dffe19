package com.zenritia.eva.notify

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

/**
 * Pulls images and voice notes out of incoming MMS messages and turns
 * images into size-capped JPEGs.
 */
object Photos {
    private const val MAX_SIDE = 1600

    /**
     * Returns a cached JPEG of the newest image MMS in the inbox around
     * `around`, plus the sender's address if it looks like a phone number.
     *
     * When `number` is given, only messages from that number are considered
     * and the search reaches further back. Returns null if nothing is found
     * or READ_SMS isn't granted.
     */
    fun fromMms(context: Context, number: String?, around: Long = System.currentTimeMillis()): Pair<File, String?>? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED) return null
        val resolver = context.contentResolver
        // `date` in content://mms/* is in SECONDS (unlike sms/* which is
        // ms) — convert here or the window is off by a factor of 1000
        // and matches nothing. With a sender to match, look back 10 min;
        // without one, only 2 min so an older photo isn't picked up.
        val window = if (number != null) 600L else 120L
        // `around` is in ms and the MMS `date` column is in seconds, so both ends of the window
        // are divided by 1000. The window reaches back `window` seconds and forward a fixed 2 min.
        val lo = around / 1000 - window
        val hi = around / 1000 + 120
        try {
            resolver.query(
                "content://mms/inbox".toUri(),
                arrayOf("_id", "date"),
                "date >= ? AND date <= ?",
                arrayOf(lo.toString(), hi.toString()),
                "date DESC"
            )?.use { msgs ->
                while (msgs.moveToNext()) {
                    val mid = msgs.getLong(0)
                    // type 137 is the "from" address; skip messages whose
                    // sender doesn't match the expected number
                    val sender = resolver.query(
                        "content://mms/$mid/addr".toUri(),
                        arrayOf("address"), "type = 137", null, null
                    )?.use { a -> if (a.moveToFirst()) a.getString(0) else null }
                    // With no sender row, `sender` is null and samePhone() decides whether it
                    // matches. Without a `number` every message in the window is accepted.
                    if (number != null && !Contacts.samePhone(sender, number)) continue
                    val partId = resolver.query(
                        "content://mms/part".toUri(),
                        arrayOf("_id", "ct"), "mid = ?", arrayOf(mid.toString()), null
                    )?.use { parts ->
                        var found: Long? = null
                        while (parts.moveToNext()) {
                            val ct = parts.getString(1) ?: continue
                            // Only the first image part of a message is used; later images are
                            // ignored.
                            if (ct.startsWith("image/")) { found = parts.getLong(0); break }
                        }
                        found
                    } ?: continue
                    val bytes = jpeg(context, "content://mms/part/$partId".toUri()) ?: continue
                    // Files are named by the current ms, so two calls in the same millisecond
                    // write to the same file.
                    val out = File(File(context.cacheDir, "inbox").apply { mkdirs() },
                        "${System.currentTimeMillis()}.jpg")
                    out.writeBytes(bytes)
                    // only report the sender if it looks like a phone number
                    return out to sender?.takeIf { Contacts.looksLikePhone(it) }
                }
            }
        } catch (_: Exception) {}
        return null
    }

    /**
     * Returns the audio of a voice MMS as a cached file, its MIME type and
     * the sender's address if it looks like a phone number.
     *
     * If `uri` already points at an audio part it is saved directly;
     * otherwise the inbox is searched around `around`, restricted to
     * messages from `number` when given.
     */
    fun voiceNote(context: Context, uri: Uri?, mime: String?, number: String?, around: Long): Triple<File, String, String?>? {
        val resolver = context.contentResolver
        // 1) exact uri given — use it
        if (uri != null && mime?.startsWith("audio/") == true) {
            // A failed save falls through to the inbox search. The sender comes from mmsSender(),
            // which returns null for any uri that isn't an MMS part.
            save(resolver, context, uri, mime)?.let { return Triple(it, mime, mmsSender(context, uri)) }
        }
        // 2) find by sender+time — needs READ_SMS.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED) return null
        // Same window as in fromMms(): seconds, 10 min back with a sender, 2 min without, 2 min
        // forward.
        val lo = (around / 1000) - (if (number != null) 600L else 120L)
        val hi = around / 1000 + 120
        try {
            resolver.query(
                "content://mms/inbox".toUri(), arrayOf("_id"),
                "date >= ? AND date <= ?", arrayOf(lo.toString(), hi.toString()), "date DESC"
            )?.use { msgs ->
                while (msgs.moveToNext()) {
                    val mid = msgs.getLong(0)
                    // same sender check as in fromMms()
                    val sender = resolver.query(
                        "content://mms/$mid/addr".toUri(),
                        arrayOf("address"), "type = 137", null, null
                    )?.use { a -> if (a.moveToFirst()) a.getString(0) else null }
                    if (number != null && !Contacts.samePhone(sender, number)) continue
                    val audio = resolver.query(
                        "content://mms/part".toUri(), arrayOf("_id", "ct"),
                        "mid = ?", arrayOf(mid.toString()), null
                    )?.use { parts ->
                        var found: Pair<Long, String>? = null
                        while (parts.moveToNext()) {
                            // A null content type becomes "" so the part is skipped without ending
                            // the loop.
                            val ct = parts.getString(1) ?: ""
                            if (ct.startsWith("audio/")) { found = parts.getLong(0) to ct; break }
                        }
                        found
                    } ?: continue
                    // If the audio part can't be saved, the search moves on to the next older
                    // message.
                    val file = save(resolver, context, "content://mms/part/${audio.first}".toUri(), audio.second) ?: continue
                    // only report the sender if it looks like a phone number
                    return Triple(file, audio.second, sender?.takeIf { Contacts.looksLikePhone(it) })
                }
            }
        } catch (_: Exception) {}
        return null
    }

    private fun save(resolver: ContentResolver, context: Context, src: Uri, mime: String): File? {
        return try {
            val bytes = resolver.openInputStream(src)?.use { it.readBytes() } ?: return null
            // Empty parts and parts over 8 MiB are rejected. The whole part is read into memory
            // before this check.
            if (bytes.isEmpty() || bytes.size > 8 * 1024 * 1024) return null
            val out = File(File(context.cacheDir, "inbox").apply { mkdirs() },
                "${System.currentTimeMillis()}.${mime.substringAfter('/').take(5)}")
            out.writeBytes(bytes); out
        } catch (_: Exception) { null }
    }

    // Looks up the sender of the MMS that owns the given part uri
    fun mmsSender(context: Context, part: Uri): String? {
        // Checked before any query so other uris never reach the MMS provider.
        if (!part.toString().startsWith("content://mms/part/")) return null   // only MMS part uris can be resolved
        return try {
            val resolver = context.contentResolver
            // The part row's `mid` column links it to its message, whose addr rows hold the
            // sender.
            val mid = resolver.query(part, arrayOf("mid"), null, null, null)
                ?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return null
            val sender = resolver.query("content://mms/$mid/addr".toUri(), arrayOf("address"),
                "type = 137", null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
            // only return it if it looks like a phone number
            sender?.takeIf { Contacts.looksLikePhone(it) }
        } catch (_: Exception) { null }
    }

    fun jpeg(context: Context, uri: Uri): ByteArray? {
        val bmp = try {
            if (Build.VERSION.SDK_INT >= 28) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                    val side = max(info.size.width, info.size.height)
                    if (side > MAX_SIDE) {
                        // Scales both sides by the same factor so the aspect ratio holds. Example:
                        // 4000x3000 gives 0.4 and a 1600x1200 target.
                        val scale = MAX_SIDE.toFloat() / side
                        decoder.setTargetSize((info.size.width * scale).toInt(), (info.size.height * scale).toInt())
                    }
                    // A software bitmap is requested so compress() below can read the pixels;
                    // hardware bitmaps can't be read that way.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } else {
                // The first pass reads only the dimensions into opts. The stream is consumed, so
                // the real decode opens a second one.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
                var sample = 1
                // Doubles the sample size while the next halving still leaves the longest side at
                // or above MAX_SIDE, so the result stays at least MAX_SIDE. Example: 5000 px gives
                // sample 2 (2500 px); 4 would give 1250, below 1600, so the loop stops.
                while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
                context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
                }
            }
        } catch (_: Exception) { null } ?: return null
        return try {
            val out = ByteArrayOutputStream()
            // Quality 85 JPEG. A PNG or a file already JPEG-compressed is re-encoded too.
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        } catch (_: Exception) { null }
    }
}
