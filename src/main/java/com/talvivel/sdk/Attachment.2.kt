/*
 * Byte limits: 8 MiB total, 4 MiB binary, 256 KiB text.
 */
package com.talvivel.sdk

const val TOTAL_ATTACHMENT_BYTES = 8 * 1024 * 1024

const val DOWNLOAD_IMAGE_LIMIT = TOTAL_ATTACHMENT_BYTES

private const val BINARY_LIMIT = 4 * 1024 * 1024

private const val TEXT_LIMIT = 256 * 1024
