/*
 * Supplies a screen identifier and a JSON request-response exchange for signage traffic.
 */
package com.talvivel.sdk

import org.json.JSONObject

/// Transport hook for signage requests.
interface SignageDisplay {
    val signageScreenId: String?
    @Throws(TalvivelException::class) fun signageRequest(body: JSONObject): JSONObject
}
