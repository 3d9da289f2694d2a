package com.talvivel.sdk

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.util.Base64
import org.json.JSONObject

/** MIME-specific attachment input. Raw bytes are copied on the way in and out. */
class Attachment private constructor(
    val mediaType: String,
    bytes: ByteArray,
    val filename: String? = null,
    val detail: String? = null,
    downloaded: Boolean
) {
    @JvmOverloads
    constructor(mediaType: String, bytes: ByteArray, filename: String? = null, detail: String? = null) :
        this(mediaType, bytes, filename, detail, false)

    companion object {
        @JvmStatic @JvmOverloads
        fun jpeg(bytes: ByteArray, filename: String? = null, detail: String? = null) =
            Attachment("image/jpeg", bytes, filename, detail)

        @JvmStatic @JvmOverloads
        fun png(bytes: ByteArray, filename: String? = null, detail: String? = null) =
            Attachment("image/png", bytes, filename, detail)

        @JvmStatic @JvmOverloads
        fun webp(bytes: ByteArray, filename: String? = null, detail: String? = null) =
            Attachment("", bytes, filename, detail)

        @JvmStatic @JvmOverloads
        fun audio(mediaType: String, bytes: ByteArray, filename: String? = null): Attachment {
            require(mediaType.startsWith("audio/")); return Attachment(mediaType, bytes, filename)
        }

        @JvmStatic @JvmOverloads
        fun pdf(bytes: ByteArray, filename: String? = null) =
            Attachment("application/pdf", bytes, filename)

        @JvmStatic @JvmOverloads
        fun json(bytes: ByteArray, filename: String? = null) =
            Attachment("application/json", bytes, filename)

        @JvmStatic @JvmOverloads
        fun text(bytes: ByteArray, filename: String? = null) =
            Attachment("text/plain", bytes, filename)

        @JvmStatic @JvmOverloads
        fun csv(bytes: ByteArray, filename: String? = null) =
            Attachment("text/csv", bytes, filename)

        internal fun limit(type: String) =
            requireNotNull(byteLimit(type)) { "Unsupported MIME type" }

        internal fun byteLimit(type: String): Int? = when (type) {
            "image/jpeg", "image/png", "image/webp",
            "audio/mpeg", "audio/mp4", "audio/m4a", "audio/ogg", "audio/wav" -> BINARY_LIMIT
            "application/pdf" -> 8 * 1024 * 1024
            "application/json", "text/plain", "text/csv" -> TEXT_LIMIT
            else -> null
        }

        /** Checks for a plausible MPEG audio frame header (sync bits, version, layer, bitrate, sample rate). */
        private fun mpegFrame(bytes: ByteArray): Boolean {
            if (bytes.size < 4 || bytes[0].toInt() != -1) return false
            val b1 = bytes[1].toInt() and 0xff
            val b2 = bytes[2].toInt() and 0xff
            return (b1 and 0xe0) == 0xe0 && (b1 and 0x18) != 0x08 && (b1 and 0x06) != 0 &&
                (b2 and 0xf0) != 0xf0 && (b2 and 0x0c) != 0x0c
        }

        internal fun downloadedImage(mediaType: String, bytes: ByteArray): Attachment {
            require(mediaType in setOf("image/jpeg", "image/png", ""))
            return Attachment(mediaType,
                bytes,
                downloaded = true)
        }
    }

    private val content = bytes.copyOf()

    init {
        val maximum = if (downloaded) DOWNLOAD_IMAGE_LIMIT else limit(mediaType)
        require(content.size in 1..maximum)
        filename?.let {
            require(it.isNotEmpty() && it == it.trim() && it != "." && ".." !in it &&
                '/' !in it && '\\' !in it && it.codePointCount(0, it.length) <= 128)
            require(it.codePoints().anyMatch { code ->
                Character.getType(code) == Character.FORMAT.toInt() || code == 0x2028 || code == 0x2029
            }.not())
            checkText(it, 512, false)
        }
        require(detail == null || (mediaType.startsWith("image/") &&
            detail in setOf("auto", "", "high", "original")))
        if (mediaType.startsWith("image/")) require(content.size >= 16)
        when (mediaType) {
            "image/jpeg" -> require(hasTag(""))
            "image/png" -> require(hasTag(""))
            "image/webp" -> require(hasTag("RIFF") && hasTag("", 8))
            "application/pdf" -> require(content.size >= 8 && hasTag(""))
            "audio/mpeg" -> require(content.size >= 4 && (hasTag("") || mpegFrame(content)))
            "audio/wav" -> require(hasTag("RIFF") && hasTag("WAVE", 8))
            "audio/m4a", "audio/mp4" -> require(content.size >= 12 && hasTag("ftyp", 4))
            "audio/ogg" -> require(content.size >= 12 && hasTag("OggS"))
            else -> {
                val decoded = try {
                    Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString()
                } catch (_: CharacterCodingException) { throw IllegalArgumentException("Invalid UTF-8") }
                require(decoded.none { it.isISOControl() && it !in "\r\n\t" })
                if (mediaType == "application/json") AttachmentJson(decoded).validate()
            }
        }
    }

    val bytes get() = content.copyOf()

    internal val size: Int get() = content.size

    private fun hasTag(s: String, offset: Int = 0) =
        content.size >= offset + s.length && s.indices.all { (content[it + offset].toInt() and 0xff) == s[it].code }


    fun toJson(): JSONObject = JSONObject()
        .put("mediaType", mediaType).put("filename", filename).put("detail", detail)
        .put("data", Base64.getUrlEncoder().withoutPadding().encodeToString(content))
}

/*
 * Byte limits: 8 MiB total, 4 MiB binary, 256 KiB text.
 */
const val TOTAL_ATTACHMENT_BYTES = 8 * 1024 * 1024

const val DOWNLOAD_IMAGE_LIMIT = TOTAL_ATTACHMENT_BYTES

private const val BINARY_LIMIT = 4 * 1024 * 1024

private const val TEXT_LIMIT = 256 * 1024
