/*
 * Reads fields from the computer's JSON replies and throws TalvivelException when they are
 * malformed.
 */
package com.talvivel.sdk

import org.json.JSONObject

/**
 * A missing capabilities object or access field still reaches fromWire; a null result throws.
 */
fun grantedAccessBy(reply: JSONObject): AccessLevel = AccessLevel.fromWire(
    reply
        .optJSONObject("capabilities")
        ?.opt("access"),
) ?: throw TalvivelException("Компьютер прислал неверный уровень доступа.")

/**
 * Accepts only an object with exactly one key, whose value is a String.
 */
private fun singleString(data: JSONObject, field: String): String {
    if (data.length() != 1) throw TalvivelException("Неверный формат ответа компьютера.")
    return data.opt(field) as? String
        ?: throw TalvivelException("Неверный формат ответа компьютера.")
}
