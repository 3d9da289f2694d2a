/*
 * Builds default decision lists for interaction requests and decides whether an answer to a
 * request would be accepted. mockOffer adds a default availableDecisions list to command and
 * file-change requests. mockAccepts then checks each answer by request kind: against the offered
 * list through offered, against the requested permissions through permissionSubset, or against
 * size and shape limits. mockEqual is the structural JSON comparison all of them share.
 */
package com.talvivel.sdk

import org.json.JSONArray
import org.json.JSONObject

private const val EXEC = "acceptWithExecpolicyAmendment"
private const val NETWORK = "applyNetworkPolicyAmendment"

/**
 * Exposes the array's raw elements as a Kotlin list, in order, so operators such as in, any and
 * find apply.
 */
fun JSONArray.elements() = (0 until length()).map(::opt)

private fun JSONObject.fields(): Set<String> = keys().asSequence().toSet()

/**
 * Objects must have the same key set and equal values per key, and arrays must have equal length
 * and equal elements in order. Numbers compare by double value, so 1 matches 1.0; anything else
 * falls back to equals.
 */
fun mockEqual(a: Any?, b: Any?): Boolean = when {
    a is JSONObject && b is JSONObject ->
        a.fields() == b.fields() && a.fields().all { mockEqual(a.opt(it), b.opt(it)) }
    a is JSONArray && b is JSONArray ->
        a.length() == b.length() && (0 until a.length()).all { mockEqual(a.opt(it), b.opt(it)) }
    a is Number && b is Number -> a.toDouble() == b.toDouble()
    else -> a == b
}

/**
 * Works on a copy parsed from raw's string form, so the caller's object is not modified. A
 * preexisting availableDecisions must be an array, or require throws IllegalArgumentException.
 */
fun mockOffer(kind: InteractionKind, raw: JSONObject): JSONObject {
    val data = JSONObject(raw.toString())
    if (kind !in setOf(InteractionKind.COMMAND, InteractionKind.FILE_CHANGE)) return data
    if (data.has("availableDecisions")) {
        require(data.optJSONArray("availableDecisions") != null)
        return data
    }
    // The list always starts with accept and ends with cancel. A file change yields accept,
    // acceptForSession, decline, cancel, and a human command yields only accept, cancel. Branch
    // order makes the human-command check win over network context, and network context win over
    // the execpolicy case.
    val choices = JSONArray().put("accept")
    when {
        kind == InteractionKind.FILE_CHANGE -> choices.put("acceptForSession").put("decline")
        data.opt("actionKind") == "humanCommand" || data.opt("kind") == "humanCommand" -> Unit
        !data.isNull("networkApprovalContext") -> {
            choices.put("acceptForSession")
            // Only the first proposed amendment whose action is allow is offered, wrapped under
            // its tag.
            data.optJSONArray("proposedNetworkPolicyAmendments")?.elements()
                ?.find { it is JSONObject && it.opt("action") == "allow" }
                ?.let { choices.put(JSONObject().put(NETWORK, JSONObject().put("network_policy_amendment", it))) }
        }
        data.isNull("additionalPermissions") -> {
            data.optJSONArray("proposedExecpolicyAmendment")?.let {
                choices.put(JSONObject().put(EXEC, JSONObject().put("execpolicy_amendment", it)))
            }
        }
    }
    return data.put("availableDecisions", choices.put("cancel"))
}

/**
 * A string choice must appear verbatim. Object choices count only for commands and must have one
 * key. They pass if they equal an offer, or if their tag is offered as a bare string and the
 * single-field body matches the proposed execpolicy amendment or one proposed network amendment.
 */
private fun offered(data: JSONObject, choice: Any?, command: Boolean): Boolean {
    val offers = data.optJSONArray("availableDecisions")?.elements() ?: return false
    if (choice is String) return choice in offers
    if (!command || choice !is JSONObject || choice.length() != 1) return false
    if (offers.any { mockEqual(it, choice) }) return true
    val tag = choice.keys().next()
    if (tag !in offers) return false
    val body = choice.optJSONObject(tag)?.takeIf { it.length() == 1 } ?: return false
    return when (tag) {
        EXEC -> body.optJSONArray("execpolicy_amendment")
            ?.let { mockEqual(it, data.optJSONArray("proposedExecpolicyAmendment")) } == true
        NETWORK -> body.optJSONObject("network_policy_amendment")?.let { amendment ->
            data.optJSONArray("proposedNetworkPolicyAmendments")?.elements()
                ?.any { mockEqual(it, amendment) } == true
        } == true
        else -> false
    }
}

@Suppress("ReturnCount")
private fun permissionSubset(grants: JSONObject, requested: JSONObject): Boolean {
    for (field in grants.fields()) {
        if (!requested.has(field)) return false
        if (field !in setOf("network", "fileSystem")) {
            if (!mockEqual(grants.opt(field), requested.opt(field))) return false
            continue
        }
        if (grants.isNull(field)) continue
        val got = grants.optJSONObject(field) ?: return false
        val source = requested.optJSONObject(field) ?: return false
        for (key in got.fields()) {
            if (!source.has(key)) return false
            if (field == "network" && key == "enabled") {
                // Granting enabled true needs a requested true; any other granted value passes.
                if (got.opt(key) == true && source.opt(key) != true) return false
                continue
            }
            if (field == "fileSystem" && key in setOf("read", "write", "entries")) {
                if (got.isNull(key)) continue
                val values = got.optJSONArray(key)?.elements() ?: return false
                val allowed = source.optJSONArray(key)?.elements() ?: return false
                if (key != "entries") {
                    if (values.any { it !in allowed }) return false
                } else {
                    // The cursor only moves forward, so granted entries must keep the request's
                    // order: requested [A,B,C] permits [A,C] but not [C,A].
                    var cursor = 0
                    val used = mutableSetOf<Int>()
                    for (value in values) {
                        if (value !is JSONObject) return false
                        while (cursor < allowed.size && !mockEqual(allowed[cursor], value)) cursor++
                        if (cursor >= allowed.size) return false
                        used += cursor++
                    }
                    // Granting anything besides a deny requires every requested deny entry to be kept.
                    val grantsAccess = values.any { (it as JSONObject).opt("access") != "deny" }
                    if (grantsAccess && allowed.indices.any { it !in used && (allowed[it] as? JSONObject)?.opt("access") == "deny" }) return false
                    // A non-empty entries grant must repeat the requested globScanMaxDepth.
                    if (values.isNotEmpty() && source.has("globScanMaxDepth") && !mockEqual(got.opt("globScanMaxDepth"), source.opt("globScanMaxDepth"))) return false
                }
                continue
            }
            if (!mockEqual(got.opt(key), source.opt(key))) return false
        }
    }
    return true
}

@Suppress("CyclomaticComplexMethod", "ReturnCount")
fun mockAccepts(request: CodexInteraction, answer: JSONObject): Boolean {
    val data = request.data
    val choice = answer.opt("decision")
    val negative = choice == "cancel" || choice == "decline"
    return when (request.kind) {
        InteractionKind.COMMAND, InteractionKind.FILE_CHANGE ->
            offered(data, choice, request.kind == InteractionKind.COMMAND)
        InteractionKind.PERMISSIONS -> {
            if (!answer.isNull("strictAutoReview") && answer.opt("strictAutoReview") !is Boolean) false
            else if (negative) true
            else {
                val requested = data.optJSONObject("permissions") ?: return false
                when {
                    !answer.has("permissions") -> choice == "accept"
                    else -> answer.optJSONObject("permissions")?.let {
                        permissionSubset(it, requested)
                    } ?: false
                }
            }
        }
        InteractionKind.USER_INPUT -> {
            if (negative) true
            else {
                // The answers object must be at most 32768 UTF-8 bytes. Each key must be a
                // question id, and each value a string, a string list, or an object whose answers
                // list holds only strings.
                val values = answer.optJSONObject("answers") ?: return false
                val ids = data.optJSONArray("questions")?.elements()?.mapNotNull { (it as? JSONObject)?.opt("id") } ?: return false
                val withinLimit = values.toString().toByteArray(Charsets.UTF_8).size <= 32_768
                withinLimit && values.fields().all { key ->
                    val value = values.opt(key)
                    val nested = when (value) {
                        is JSONObject -> value.optJSONArray("answers")
                        is JSONArray -> value
                        else -> null
                    }
                    key in ids && (value is String || nested?.elements()?.all { it is String } == true)
                }
            }
        }
        InteractionKind.MCP_ELICITATION -> {
            // An explicit action overrides decision, and URL mode accepts only accept. Otherwise
            // accept, or decision answer without an action, passes when content, else answers,
            // else an empty object, is an object within 32768 bytes.
            val action = answer.opt("action") ?: choice
            when {
                action == "decline" || action == "cancel" -> true
                data.opt("mode") == "url" -> action == "accept"
                action != "accept" && (choice != "answer" || answer.has("action")) -> false
                else -> {
                    val content = answer.opt("content") ?: answer.opt("answers") ?: JSONObject()
                    content is JSONObject && content.toString().toByteArray(Charsets.UTF_8).size <= 32_768
                }
            }
        }
    }
}
