/*
 * Thrown with a fixed Russian message and the access_changed code string.
 */
package com.talvivel.sdk

public class AccessChangedException : TalvivelException("Уровень доступа приложения изменился.", "access_changed")
