/*
 * Checks harness ids and throws IllegalArgumentException when an id does not match.
 */
package com.talvivel.sdk

/**
 * The id starts with a lowercase letter, followed by up to 63 lowercase letters, digits,
 * underscores or hyphens, for 1 to 64 characters in all.
 */
private val harnessIdPattern = Regex("[a-z][a-z0-9_-]{0,63}")

fun checkHarnessId(id: String) {
    require(harnessIdPattern.matches(id)) { "Invalid harnessId" }
}
