/*
 * A TalvivelException with a fixed message and the code "app_unauthorized".
 */
package com.talvivel.sdk

internal class RelayAppUnauthorizedException : TalvivelException(
    "Приложению запрещён доступ к ретранслятору.",
    "app_unauthorized",
)
