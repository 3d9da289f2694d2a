/*
 * Error for an action the app's access level forbids, with code access_denied.
 */
package com.talvivel.sdk

class AccessDeniedException : TalvivelException("Уровень доступа приложения не позволяет это действие.", "access_denied")
