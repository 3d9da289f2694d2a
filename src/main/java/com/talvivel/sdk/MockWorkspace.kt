/*
 * Keeps an in-memory file map keyed by path and answers list and read requests given as JSON
 * bodies. The constructor and update share one path: bytes are copied, paths go through
 * checkedWorkspacePath, and entries are stamped with the current time. list walks the sorted map,
 * filtering by prefix, hidden names and skipped directories. read returns one file's metadata and
 * SHA-256, plus base64url data unless the caller's digest already matches.
 */
package com.talvivel.sdk

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

internal class MockWorkspace(initial: Map<String, ByteArray>) {
    private class File(val path: String, val data: ByteArray, val modified: Long) {
        val mediaType: String = run {
            val name = path.substringAfterLast('/')
            // A leading dot or no dot gives no extension, so ".env" maps to octet-stream, while
            // "Photo.JPG" gives "jpg".
            val extension = if (name.lastIndexOf('.') <= 0) "" else name.substringAfterLast('.').lowercase(Locale.ROOT)
            when (extension) {
                "txt" -> "text/plain"
                "md" -> "text/markdown"
                "json" -> "application/json"
                "html" -> "text/html"
                "css" -> "text/css"
                "js", "mjs" -> "application/javascript"
                "svg" -> "image/svg+xml"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                "pdf" -> "application/pdf"
                "csv" -> "text/csv"
                "mp3" -> "audio/mpeg"
                "wav" -> "audio/wav"
                "ogg" -> "audio/ogg"
                "mp4" -> "video/mp4"
                "glb" -> "model/gltf-binary"
                "gltf" -> "model/gltf+json"
                "wasm" -> "application/wasm"
                "woff2" -> "font/woff2"
                else -> "application/octet-stream"
            }
        }

        /**
         * Hex SHA-256, computed on first use and reused for both the reply field and the
         * ifNoneMatch check.
         */
        val digest by lazy {
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
        }

        fun info(): JSONObject = JSONObject()
            .put("path", path)
            .put("size", data.size)
            .put("mtimeMs", modified)
            .put("mediaType", mediaType)
    }

    /**
     * Sorted by path, so listings come out in lexicographic order.
     */
    private val files = sortedMapOf<String, File>()

    init { update(initial, emptyList()) }

    /**
     * Copies the bytes so callers cannot alter the stored data.
     */
    fun snapshot(): Map<String, ByteArray> = files.mapValues { (_, value) -> value.data.copyOf() }

    fun update(changed: Map<String, ByteArray>, removed: List<String>) {
        val now = System.currentTimeMillis()
        val updates = changed.map { (path, data) -> File(checkedWorkspacePath(path), data.copyOf(), now) }
        val removedPaths = removed.map { checkedWorkspacePath(it) }
        // Removals run before writes, so a path that is both changed and removed ends up written.
        removedPaths.forEach { files.remove(it) }
        updates.forEach { files[it.path] = it }
    }

    fun list(body: JSONObject): JSONObject {
        val prefix = body.optString("prefix", "")
        val limit = body.optInt("limit", 500)
        val includeHidden = body.opt("includeHidden") == true
        // Prefix "src" becomes "src/", so "srcx/a" does not match.
        val directory = if (prefix.isEmpty()) "" else "$prefix/"
        val result = JSONArray()
        // An empty prefix counts as existing, so an empty workspace lists without a 404.
        var exists = directory.isEmpty()
        var truncated = false
        for (file in files.values) {
            if (!file.path.startsWith(directory)) continue
            // Set before filtering, so a prefix holding only hidden files returns an empty list,
            // not a 404.
            exists = true
            val parts = file.path.removePrefix(directory).split('/')
            if (!includeHidden && parts.any { it.startsWith('.') }) continue
            // Only directory segments are checked, so a file named "node_modules" still lists.
            if (parts.dropLast(1).any { it == ".git" || it == "node_modules" }) continue
            // Entries nested too deeply are skipped but reported as truncation.
            if (parts.size > 16) { truncated = true; continue }
            // Checked before adding, so with limit 2 a third match sets truncated; limit 0 returns
            // nothing and is truncated if any file matches.
            if (result.length() == limit) { truncated = true; break }
            result.put(file.info())
        }
        if (!exists) throw httpFailure(404, "not_found", true)
        return JSONObject().put("files", result).put("truncated", truncated)
    }

    fun read(body: JSONObject): JSONObject {
        val file = files[body.getString("path")] ?: throw httpFailure(404, "not_found", true)
        // Files over 8 MiB (8,388,608 bytes) are refused before hashing or encoding.
        if (file.data.size > 8 * 1024 * 1024) {
            throw httpFailure(413, "file_too_large", true)
        }
        val reply = file.info().put("sha256", file.digest)
        // A matching digest omits the data and sets notModified.
        if (body.opt("ifNoneMatch") == file.digest) return reply.put("notModified", true)
        return reply.put("data", Base64.getUrlEncoder().withoutPadding().encodeToString(file.data))
    }
}
