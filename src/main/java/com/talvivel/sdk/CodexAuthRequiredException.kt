/*
 * TalvivelException subtype with a fixed Russian message and the string "codex_auth_required".
 */
package com.talvivel.sdk

class CodexAuthRequiredException : TalvivelException("Войдите в Codex на компьютере.", "codex_auth_required")
