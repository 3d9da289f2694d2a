/*
 * Error for Codex temporarily limiting requests, carrying the code codex_rate_limited.
 */
package com.talvivel.sdk

class CodexRateLimitedException : TalvivelException("Codex временно ограничил запросы. Повторите позже.", "codex_rate_limited")
