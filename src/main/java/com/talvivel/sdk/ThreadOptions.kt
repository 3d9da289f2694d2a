/*
 * Validates thread automation choices when an instance is built and turns the non-null ones into a
 * JSON object. The init block fails through require or the check helpers before the object exists,
 * so toJson only ever sees values that passed those checks.
 */
package com.talvivel.sdk

import org.json.JSONObject

/**
 * Per-thread automation choices. [mode] may only be null or "voice"; [cwd],
 * [personality] and [serviceTier] must not be blank when given.
 */
data class ThreadOptions @JvmOverloads constructor(
    val selection: TextModelSelection? = null,
    val instructions: String? = null,
    val title: String? = null,
    val mode: String? = null,
    val access: AccessLevel? = null,
    val cwd: String? = null,
    val personality: String? = null,
    val serviceTier: String? = null,
    val harnessId: String? = null,
    val liveFunctions: LiveFunctions? = null,
) {
    init {
        harnessId?.let { checkHarnessId(it) }
        instructions?.let { checkText(it, 16_384) }
        title?.let { checkTitle(it) }
        // Any other mode, including a blank string, fails here; a null mode writes no key.
        require(mode == null || mode == "voice")
        cwd?.let {
            checkText(it, 1_024, multiline = false)
            // Runs after checkText, so whitespace-only values such as "  " are also rejected.
            require(it.isNotBlank())
        }
        personality?.let {
            checkText(it, 64, multiline = false)
            require(it.isNotBlank())
        }
        serviceTier?.let {
            checkText(it, 64, multiline = false)
            require(it.isNotBlank())
        }
    }

    /**
     * Only non-null fields become keys, so an instance built with all defaults yields an empty
     * object.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        // The selection receives this object itself to write into, rather than being nested under
        // a key.
        selection?.applyTo(this)
        instructions?.let { put("instructions", it) }
        title?.let { put("title", it) }
        mode?.let { put("mode", it) }
        liveFunctions?.let { put("liveFunctions", it.catalog()) }
        harnessId?.let { put("harnessId", it) }
        access?.let { put("access", it.wireName) }
        cwd?.let { put("cwd", it) }
        personality?.let { put("personality", it) }
        serviceTier?.let { put("serviceTier", it) }
    }
}
