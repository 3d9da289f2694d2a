/*
 * Stores the bytes behind a copy made at construction and returns a fresh copy on every read, so
 * no caller array can change the stored content.
 */
package com.talvivel.sdk

import java.security.MessageDigest
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

/**
 * A file from the workspace with its metadata. The content is copied on the way in and out.
 */
class WorkspaceFile(
        val path: String,
        val size: Long,
        val mtimeMs: Long,
        val sha256: String,
        val mediaType: String,
        bytes: ByteArray
) {
    private val content = bytes.copyOf()
    val bytes: ByteArray
        get() = content.copyOf()

    /**
     * Compares the byte content by value, so two files with identical bytes are equal even though
     * they hold separate arrays.
     */
    override fun equals(other: Any?) =
            this === other ||
                    other is WorkspaceFile &&
                            path == other.path &&
                            size == other.size &&
                            mtimeMs == other.mtimeMs &&
                            sha256 == other.sha256 &&
                            mediaType == other.mediaType &&
                            content.contentEquals(other.content)

    /**
     * Uses the same fields as equals, with contentHashCode for the bytes, so equal files hash
     * equally.
     */
    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + mtimeMs.hashCode()
        result = 31 * result + sha256.hashCode()
        result = 31 * result + mediaType.hashCode()
        return 31 * result + content.contentHashCode()
    }
}

/*
 * Validates workspace paths, digests and list limits, and turns a remote JSON reply into a file
 * listing or one downloaded file, throwing TalvivelException on any missing, mistyped or
 * inconsistent field. Both parsers read entries through the entry extension and its strict string
 * and integer readers. A download must have the exact unpadded base64 length, zero trailing bits,
 * and a size and digest that match; a not-modified reply that matches yields null.
 */

internal fun checkedWorkspacePath(value: String, allowRoot: Boolean = false): String {
    // An empty path is allowed only as the root; otherwise it splits into one empty segment and is
    // rejected.
    if (allowRoot && value.isEmpty()) return value
    // Both the character count and the UTF-8 byte count are capped, so 200 three-byte characters
    // (600 bytes) fail. Empty segments reject leading, trailing or doubled slashes.
    if (value.length > 512 || value.toByteArray(Charsets.UTF_8).size > 512 ||
        invalidPathChars.containsMatchIn(value) ||
        value.split('/').any { it.isEmpty() || it == "." || it == ".." }
    ) {
        throw TalvivelException("Нужен относительный путь в рабочей папке чата.")
    }
    return value
}

internal fun checkedWorkspaceDigest(value: String): String {
    if (!sha256Pattern.matches(value)) {
        throw TalvivelException("Нужен SHA-256 в виде 64 строчных шестнадцатеричных цифр.")
    }
    return value
}

@Throws(TalvivelException::class)
internal fun checkedWorkspaceLimit(limit: Int): Int {
    if (limit !in 1..2000) {
        throw TalvivelException("Лимит списка файлов должен быть от 1 до 2000.")
    }
    return limit
}

internal fun parseWorkspaceList(reply: JSONObject, prefix: String?, limit: Int): WorkspaceFileList {
    val array = reply.optJSONArray("files") ?: invalidReply()
    if (array.length() > limit) invalidReply()
    val entries = buildList {
        for (index in 0 until array.length()) {
            val entry = array.optJSONObject(index) ?: invalidReply()
            val file = entry.entry()
            // With prefix docs, docs/a.txt passes while docsx/a.txt fails.
            if (!prefix.isNullOrEmpty() && !file.path.startsWith("$prefix/")) invalidReply()
            add(file)
        }
    }
    return WorkspaceFileList(entries, reply.opt("truncated") as? Boolean ?: invalidReply())
}

internal fun parseWorkspaceFile(
    reply: JSONObject,
    path: String,
    ifNoneMatch: String?,
): WorkspaceFile? {
    val entry = reply.entry()
    val sha256 = checkedWorkspaceDigest(reply.string("sha256"))
    if (entry.path != path || entry.size > MAX_DOWNLOAD) invalidReply()
    if (reply.has("notModified")) {
        // The reply is accepted only with a literal true flag, a digest equal to ifNoneMatch and
        // no payload.
        if (reply.opt("notModified") != true || sha256 != ifNoneMatch || reply.has("data")) invalidReply()
        return null
    }
    val data = reply.string("data")
    // Unpadded base64 length for entry.size bytes
    val expectedLength = ((entry.size * 4) + 2) / 3
    // For 5 bytes: (20 + 2) / 3 = 7 characters, with no padding allowed.
    if (data.length != expectedLength.toInt() || data.endsWith('=')) invalidReply()
    val bytes = try {
        // The unused low bits of the last character must be zero
        val remainder = data.length % 4
        val lastMask = when (remainder) {
            2 -> 0x0f
            3 -> 0x03
            else -> 0
        }
        // Remainder 2 means 12 bits carrying one byte, so the last character's low 4 bits (0x0f)
        // must be zero. An unknown character gives index -1 and also fails.
        if (lastMask != 0 && base64UrlAlphabet.indexOf(data.last()) and lastMask != 0) invalidReply()
        Base64.getUrlDecoder().decode(data)
    } catch (error: IllegalArgumentException) {
        invalidReply()
    }
    if (bytes.size.toLong() != entry.size) invalidReply()
    val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
    for (index in actual.indices) {
        // Each digest byte is compared with its two hex digits, and masking with 0xff maps the
        // signed byte to 0..255.
        val expected = sha256.substring(index * 2, index * 2 + 2).toInt(16)
        if (actual[index].toInt() and 0xff != expected) invalidReply()
    }
    return WorkspaceFile(path, entry.size, entry.mtimeMs, sha256, entry.mediaType, bytes)
}

private fun JSONObject.entry(): WorkspaceFileEntry {
    val path = checkedWorkspacePath(string("path"))
    val size = integer("size").takeIf { it >= 0 } ?: invalidReply()
    return WorkspaceFileEntry(
        path = path,
        size = size,
        mtimeMs = integer("mtimeMs"),
        mediaType = string("mediaType").takeIf { it.isNotBlank() } ?: invalidReply(),
    )
}

private fun JSONObject.string(key: String): String = opt(key) as? String ?: invalidReply()

private fun JSONObject.integer(key: String): Long {
    val value = opt(key)
    return when (value) {
        is Int -> value.toLong()
        is Long -> value
        else -> invalidReply()
    }
}

private fun invalidReply(): Nothing =
    throw TalvivelException("Компьютер прислал недопустимые данные о файле.")

private const val MAX_DOWNLOAD = 8L * 1024 * 1024
/**
 * Rejects backslashes, colons, control characters and surrogates.
 */
private val invalidPathChars = Regex("[\\\\:\\p{Cc}\\p{Cs}]")
private val sha256Pattern = Regex("[0-9a-f]{64}")
private const val base64UrlAlphabet =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
