/*
 * Holds the listed workspace entries and whether the listing was truncated.
 */
package com.talvivel.sdk

data class WorkspaceFileList(
    val files: List<WorkspaceFileEntry>,
    val truncated: Boolean,
)
