/*
 * TalvivelException subclass with a fixed message and the string quota_exceeded.
 */
package com.talvivel.sdk

class RelayQuotaExceededException : TalvivelException(
    "Исчерпан лимит ретранслятора для приложения.",
    "quota_exceeded"
)
