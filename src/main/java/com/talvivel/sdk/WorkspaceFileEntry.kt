package com.talvivel.sdk

/** Metadata for one file in the workspace. */
data class WorkspaceFileEntry(
        val path: String,
        val size: Long,
        val mtimeMs: Long,
        val mediaType: String
)
