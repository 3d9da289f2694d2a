/*
 * Carries a relay close status and optional reason as an IOException, so ordinary I/O error
 * handling catches it.
 */
package com.talvivel.sdk

import java.io.IOException

internal class RelayClose(val status: Int, val reason: String?) : IOException()
