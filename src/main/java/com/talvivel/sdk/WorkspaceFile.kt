/*
 * Stores the bytes behind a copy made at construction and returns a fresh copy on every read, so
 * no caller array can change the stored content.
 */
package com.talvivel.sdk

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
