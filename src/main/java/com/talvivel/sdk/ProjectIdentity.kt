/*
 * Builds an identity made of an application id, a display name and a per-installation key, which
 * addTo writes into a JSON body. forApp derives a name when none is given, loads or creates the
 * key with loadInstallationKey, and the constructor checks all three values. The key is kept in
 * the no-backup files directory and is guarded by a lock file.
 */
package com.talvivel.sdk

import android.content.Context
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

/** Stable application identity plus a key local to this installation. */
class ProjectIdentity(
    val appId: String,
    /** Display label of the project. */
    val projectName: String,
    /** Random key for this installation. */
    private val ownerKey: String,
) {
    init {
        // The id needs at least two dot-separated lowercase segments, such as "com.example".
        require(appId.length <= 128 && Regex("[a-z][a-z0-9_]*(?:\\.[a-z][a-z0-9_]*)+").matches(appId))
        require(projectName.isNotBlank() && projectName == projectName.trim() &&
            projectName.codePointCount(0, projectName.length) <= 64 &&
            projectName.none { it.invalidLabelChar() }
        )
        // Forty-three URL-safe Base64 characters encode exactly 32 bytes without padding.
        require(Regex("[A-Za-z0-9_-]{43}").matches(ownerKey))
    }
    internal fun addTo(body: JSONObject) {
        body.put("appId", appId).put("projectName", projectName).put("ownerKey", ownerKey)
    }

    companion object {
        private fun Char.invalidLabelChar() = Character.isISOControl(this) || this == '\u2028' || this == '\u2029'

        @JvmStatic @JvmOverloads fun forApp(
            context: Context,
            projectName: String? = null,
            appId: String = context.packageName,
        ): ProjectIdentity {
            // Control and line-separator characters in the label become spaces, a blank label
            // falls back to appId, and the result is cut to 64 code points so the constructor's
            // checks pass; an explicit projectName is not cleaned.
            val name = projectName ?: context.applicationInfo.loadLabel(context.packageManager)
                .toString().map { if (it.invalidLabelChar()) ' ' else it }
                .joinToString("").trim()
                .ifBlank { appId }.let { base ->
                    base.substring(0, base.offsetByCodePoints(0, minOf(64, base.codePointCount(0, base.length)))).trimEnd()
                }
            // The owner key is random, not derived from device identifiers.
            val key = loadInstallationKey(context.noBackupFilesDir)
            // Lowercasing with the root locale lets package names containing capitals pass the id
            // check.
            return ProjectIdentity(appId.lowercase(Locale.ROOT), name, key)
        }

        /**
         * Synchronized keeps threads in this process apart, while the file lock below keeps
         * processes apart.
         */
        @JvmStatic @Synchronized fun loadInstallationKey(directory: File): String {
            try {
                // A file lock serialises access to the key file across processes.
                val record = DurableRecord(File(directory, "talvivel-owner-v1.key"))
                return FileChannel.open(
                    File(directory, "talvivel-owner-v1.lock").toPath(),
                    setOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS),
                    DurableRecord.ownerOnly,
                ).use { channel -> channel.lock().use {
                    // A stored key of the wrong size fails the check and surfaces as the exception
                    // below; a missing key is replaced by 32 new random bytes.
                    val raw = record.read { bytes -> require(bytes.size == 32); bytes.copyOf() } ?: ByteArray(32).also {
                        SecureRandom().nextBytes(it)
                        record.write(it)
                    }
                    // The raw bytes are zeroed once encoded.
                    try { Base64.getUrlEncoder().withoutPadding().encodeToString(raw) } finally { raw.fill(0) }
                } }
            } catch (error: Exception) {
                // Any failure, whether I/O, locking or size, is reported as this single exception.
                throw TalvivelException("Не удалось прочитать или сохранить ключ истории приложения.")
            }
        }
    }
}
