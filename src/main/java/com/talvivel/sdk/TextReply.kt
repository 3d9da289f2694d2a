/*
 * Rejects reply text whose UTF-8 encoding exceeds 1,048,576 bytes, and holds related NDJSON
 * limits.
 */
package com.talvivel.sdk

internal object TextReply {
    const val NDJSON = "application/x-ndjson"
    const val MAX_BYTES = 1_024 * 1_024
    /**
     * 6 × 1,048,576 + 128 = 6,291,584 bytes.
     */
    const val MAX_LINE_BYTES = 6 * MAX_BYTES + 128

    fun requireSize(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_BYTES) {
            throw TalvivelException("Ответ компьютера слишком большой.")
        }
        return text
    }
}
