/*
 * Defines the closed set of replies to an interaction request, and each reply turns itself into a
 * JSONObject through the internal toJson. Most subclasses check their fields in init with require,
 * so a bad value throws IllegalArgumentException when the object is built. UserInputAnswers is the
 * exception: it checks its values only when toJson runs. McpElicitationResponse writes an "action"
 * key, and every other reply writes a "decision" key. Nested JSONObjects are re-parsed from their
 * string form, so the output does not share objects with the caller.
 */
package com.talvivel.sdk

import org.json.JSONArray
import org.json.JSONObject

sealed class InteractionResponse {
    internal abstract fun toJson(): JSONObject

    data class CommandDecision(val decision: Any) : InteractionResponse() {
        init {
            // The decision is typed Any but must be a String or a JSONObject. An Int or null, for
            // example, fails here.
            require(decision is String || decision is JSONObject)
        }

        override fun toJson(): JSONObject =
                JSONObject().put("decision", decision)
    }

    data class FileChangeDecision(val decision: String) :
            InteractionResponse() {
        init {
            // Two spellings are accepted side by side, such as "acceptForSession" and
            // "approved_for_session". Matching is exact, so "Accept" is rejected.
            require(
                    decision in
                            setOf(
                                    "accept",
                                    "acceptForSession",
                                    "decline",
                                    "cancel",
                                    "approved",
                                    "approved_for_session",
                                    "denied",
                                    "abort"
                            )
            )
        }

        override fun toJson(): JSONObject = JSONObject().put("decision", decision)
    }

    data class PermissionsDecision
    @JvmOverloads
    constructor(
            val decision: String = "accept",
            val scope: String = "turn",
            val permissions: JSONObject? = null,
            val strictAutoReview: Boolean? = null,
    ) : InteractionResponse() {
        init {
            // The defaults "accept" and "turn" pass both checks, so a no-argument construction is
            // always valid.
            require(decision in setOf("accept", "decline", "cancel"))
            require(scope in setOf("turn", "session"))
        }

        override fun toJson(): JSONObject =
                JSONObject().put("decision", decision).put("scope", scope).apply {
                    // Null optional fields are left out of the output entirely. Re-parsing
                    // permissions gives a separate copy, so later changes to the caller's object
                    // do not change what was serialized.
                    permissions?.let { put("permissions", JSONObject(it.toString())) }
                    strictAutoReview?.let { put("strictAutoReview", it) }
                }
    }

    data class UserInputAnswers(val answers: Map<String, Any>) :
            InteractionResponse() {
        override fun toJson(): JSONObject {
            val map = JSONObject()
            // A String value is stored unchanged, and a List becomes a JSONArray whose items must
            // all be Strings. For example, "q1" to listOf("a", "b") gives "q1":["a","b"]. A
            // non-String item, or a value of any other type, throws while toJson is running.
            answers.forEach { (key, value) ->
                when (value) {
                    is String -> map.put(key, value)
                    is List<*> ->
                            map.put(
                                    key,
                                    JSONArray().also { arr ->
                                        value.forEach {
                                            require(it is String)
                                            arr.put(it)
                                        }
                                    }
                            )
                    else ->
                            throw IllegalArgumentException(
                                    "Answer value must be String or List<String>"
                            )
                }
            }
            // An empty answers map still produces a reply: "answers" is then an empty object.
            return JSONObject().put("decision", "answer").put("answers", map)
        }
    }

    data class McpElicitationResponse
    @JvmOverloads
    constructor(
            val action: String,
            val content: JSONObject? = null,
    ) : InteractionResponse() {
        init {
            require(action in setOf("accept", "decline", "cancel"))
        }

        override fun toJson(): JSONObject =
                JSONObject().put("action", action).apply {
                    // Only content is optional. It is copied the same way as permissions above.
                    content?.let { put("content", JSONObject(it.toString())) }
                }
    }

    /**
     * Decline and Cancel are singletons with fixed bodies and carry no extra fields.
     */
    object Decline : InteractionResponse() {
        override fun toJson(): JSONObject = JSONObject().put("decision", "decline")
    }

    object Cancel : InteractionResponse() {
        override fun toJson(): JSONObject = JSONObject().put("decision", "cancel")
    }

    data class RawJson(val payload: JSONObject) : InteractionResponse() {
        init {
            // An empty payload is rejected. Otherwise toJson returns a fresh re-parsed copy on
            // each call.
            require(payload.length() > 0)
        }

        override fun toJson(): JSONObject = JSONObject(payload.toString())
    }
}
