package com.talvivel.sdk

/**
 * Two origin values, CODEX and APP.
 */
enum class LiveCallOrigin {
    CODEX,
    APP,
}
