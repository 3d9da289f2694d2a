/*
 * Models the events streamed during a turn as a sealed hierarchy. Each variant writes itself as a
 * JSONObject tagged with its `type` string, and `parse` in the companion maps such an object back
 * to a variant. `parse` reads fields through opt accessors, so missing fields become empty
 * strings, false, 0, empty containers or null instead of throwing. Variants holding a JSONObject
 * or JSONArray copy it in `toJson` by re-parsing its string form, so the returned object shares no
 * structure with the event.
 */
package com.talvivel.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * Events streamed during a turn, each serialized as a JSON object with a
 * `type` field. Unknown types parse as [Raw].
 */
sealed class TurnEvent {
    /**
     * The tag that `toJson` writes under "type". It must equal the string that `parse` matches for
     * the variant, or a serialized event comes back as `Raw`.
     */
    abstract val type: String
    /**
     * Builds a new object on each call, with "type" always put first, followed by the variant's
     * own fields.
     */
    abstract fun toJson(): JSONObject

    data class TurnStarted(val turnId: String) : TurnEvent() {
        override val type = "turn_started"
        override fun toJson() = JSONObject().put("type", type).put("turnId", turnId)
    }

    data class MessageDelta(val itemId: String, val delta: String) : TurnEvent() {
        override val type = "message_delta"
        override fun toJson() = JSONObject().put("type", type)
            .put("itemId", itemId).put("delta", delta)
    }

    /**
     * When parsed from JSON that lacks them, `summary` and `index` default to false and 0.
     */
    data class ReasoningDelta(
        val itemId: String, val delta: String, val summary: Boolean, val index: Int,
    ) : TurnEvent() {
        override val type = "reasoning_delta"
        override fun toJson() = JSONObject().put("type", type).put("itemId", itemId)
            .put("delta", delta).put("summary", summary).put("index", index)
    }

    data class PlanDelta(val itemId: String, val delta: String) : TurnEvent() {
        override val type = "plan_delta"
        override fun toJson() = JSONObject().put("type", type).put("itemId", itemId).put("delta", delta)
    }

    /**
     * A null `explanation` is written as JSONObject.NULL, so the key is present with a JSON null.
     * `parse` turns an explicit null or an empty string back into Kotlin null. For example,
     * {"explanation":""} parses to null and is written out again as null.
     */
    data class PlanUpdated(val explanation: String?, val plan: JSONArray) : TurnEvent() {
        override val type = "plan_updated"
        override fun toJson() = JSONObject().put("type", type)
            .put("explanation", explanation ?: JSONObject.NULL)
            .put("plan", JSONArray(plan.toString()))
    }

    data class ItemStarted(val item: JSONObject) : TurnEvent() {
        override val type = "item_started"
        /**
         * `itemType` and `itemId` are read from `item` on every access rather than stored. A
         * missing key yields an empty string.
         */
        val itemType: String get() = item.optString("type")
        val itemId: String get() = item.optString("id")
        override fun toJson() = JSONObject().put("type", type).put("item", JSONObject(item.toString()))
    }

    data class ItemCompleted(val item: JSONObject) : TurnEvent() {
        override val type = "item_completed"
        val itemType: String get() = item.optString("type")
        val itemId: String get() = item.optString("id")
        /** Optional item fields; null when absent, not a string, or empty. */
        val imageId: String? get() = (item.opt("imageId") as? String)?.takeIf { it.isNotEmpty() }
        /**
         * Unlike `itemType`, these use `as? String`, so a numeric value such as 5 becomes null
         * rather than "5".
         */
        val mediaType: String? get() = (item.opt("mediaType") as? String)?.takeIf { it.isNotEmpty() }
        val revisedPrompt: String? get() = (item.opt("revisedPrompt") as? String)?.takeIf { it.isNotEmpty() }
        override fun toJson() = JSONObject().put("type", type).put("item", JSONObject(item.toString()))
    }

    /**
     * `truncated` is written only when true, so an absent key and false look the same. `parse`
     * defaults it to false, so both round-trip to the same value.
     */
    data class CommandOutputDelta(
        val itemId: String, val delta: String, val truncated: Boolean = false,
    ) : TurnEvent() {
        override val type = "command_output_delta"
        override fun toJson() = JSONObject().put("type", type).put("itemId", itemId)
            .put("delta", delta).apply { if (truncated) put("truncated", true) }
    }

    /**
     * `processId` and `stdin` are omitted from the JSON when null. `parse` keeps them only if they
     * are strings, so {"processId":42} parses to a null `processId`.
     */
    data class TerminalInteraction(
        val itemId: String, val processId: String?, val stdin: String?,
    ) : TurnEvent() {
        override val type = "terminal_interaction"
        override fun toJson() = JSONObject().put("type", type).put("itemId", itemId).apply {
            if (processId != null) put("processId", processId)
            if (stdin != null) put("stdin", stdin)
        }
    }

    data class FileChangeOutputDelta(
        val itemId: String, val delta: String, val truncated: Boolean = false,
    ) : TurnEvent() {
        override val type = "file_change_output_delta"
        override fun toJson() = JSONObject().put("type", type).put("itemId", itemId)
            .put("delta", delta).apply { if (truncated) put("truncated", true) }
    }

    /**
     * `changes` is copied through its string form in `toJson`, and `truncated` follows the same
     * only-when-true rule as the output deltas.
     */
    data class PatchUpdated(
        val itemId: String, val changes: JSONArray, val truncated: Boolean = false,
    ) : TurnEvent() {
        override val type = "patch_updated"
        override fun toJson() = JSONObject().put("type", type).put("itemId", itemId)
            .put("changes", JSONArray(changes.toString()))
            .apply { if (truncated) put("truncated", true) }
    }

    /**
     * A missing "diff" parses as an empty string, not null.
     */
    data class DiffUpdated(val diff: String, val truncated: Boolean = false) : TurnEvent() {
        override val type = "diff_updated"
        override fun toJson() = JSONObject().put("type", type).put("diff", diff)
            .apply { if (truncated) put("truncated", true) }
    }

    data class McpToolProgress(val itemId: String, val message: String) : TurnEvent() {
        override val type = "mcp_tool_progress"
        override fun toJson() = JSONObject().put("type", type).put("itemId", itemId).put("message", message)
    }

    /**
     * `tokenUsage` is kept as an opaque object, and a missing one parses as an empty object.
     */
    data class TokenUsage(val tokenUsage: JSONObject) : TurnEvent() {
        override val type = "token_usage"
        override fun toJson() = JSONObject().put("type", type).put("tokenUsage", JSONObject(tokenUsage.toString()))
    }

    /**
     * Each model field is written only when non-null. An event with all three null serializes to
     * just {"type":"model_rerouted"}.
     */
    data class ModelRerouted(
        val fromModel: String?, val toModel: String?, val reason: String?,
    ) : TurnEvent() {
        override val type = "model_rerouted"
        override fun toJson() = JSONObject().put("type", type).apply {
            if (fromModel != null) put("fromModel", fromModel)
            if (toModel != null) put("toModel", toModel)
            if (reason != null) put("reason", reason)
        }
    }

    /**
     * `status` and `payload` are passed through unchanged apart from the copy. A missing payload
     * parses as an empty object.
     */
    data class AutoApprovalReview(val status: String, val payload: JSONObject) : TurnEvent() {
        override val type = "auto_approval_review"
        override fun toJson() = JSONObject().put("type", type).put("status", status)
            .put("payload", JSONObject(payload.toString()))
    }

    data class HookEvent(val status: String, val payload: JSONObject) : TurnEvent() {
        override val type = "hook"
        override fun toJson() = JSONObject().put("type", type).put("status", status)
            .put("payload", JSONObject(payload.toString()))
    }

    data class Warning(val kind: String, val payload: JSONObject) : TurnEvent() {
        override val type = "warning"
        override fun toJson() = JSONObject().put("type", type).put("kind", kind)
            .put("payload", JSONObject(payload.toString()))
    }

    /** An interaction was requested. */
    data class InteractionRequested(val interaction: CodexInteraction) : TurnEvent() {
        /**
         * Serialization delegates to `CodexInteraction.toJson`. On the parse side,
         * `CodexInteraction.parse` receives an empty object when "interaction" is missing.
         */
        override val type = "interaction_requested"
        override fun toJson() = JSONObject().put("type", type).put("interaction", interaction.toJson())
    }

    /** A pending interaction was resolved; [reason] defaults to "answered" when parsed. */
    data class InteractionResolved(val id: String, val reason: String) : TurnEvent() {
        /**
         * A missing "id" parses as an empty string.
         */
        override val type = "interaction_resolved"
        override fun toJson() = JSONObject().put("type", type).put("id", id).put("reason", reason)
    }

    /**
     * `method` carries the original tag for unrecognized types. `params` then holds the whole
     * input object, including its own "type".
     */
    data class Raw(val method: String, val params: JSONObject) : TurnEvent() {
        override val type = "raw"
        override fun toJson() = JSONObject().put("type", type).put("method", method)
            .put("params", JSONObject(params.toString()))
    }

    companion object {
        /**
         * Dispatches on the "type" string and never returns null. Unrecognized tags fall to the
         * else branch, which wraps a copy of the full input as `Raw`. For example,
         * {"type":"foo","x":1} becomes Raw("foo", {"type":"foo","x":1}). Its `toJson` gives
         * {"type":"raw","method":"foo","params":{...}}, which parses back through the "raw" branch
         * to the same method and params content.
         */
        fun parse(json: JSONObject): TurnEvent {
            // Values that are missing or not objects become a new empty JSONObject, so
            // object-holding variants never hold null.
            val obj = { name: String -> json.optJSONObject(name) ?: JSONObject() }
            // This is the JSONArray counterpart, used for "plan" and "changes".
            val arr = { name: String -> json.optJSONArray(name) ?: JSONArray() }
            // A missing or empty "type" reaches the else branch, and the method name falls back to
            // "unknown".
            return when (json.optString("type")) {
                "turn_started" -> TurnStarted(json.optString("turnId"))
                "message_delta" -> MessageDelta(json.optString("itemId"), json.optString("delta"))
                "reasoning_delta" -> ReasoningDelta(
                    json.optString("itemId"), json.optString("delta"),
                    json.optBoolean("summary", false), json.optInt("index", 0),
                )
                "plan_delta" -> PlanDelta(json.optString("itemId"), json.optString("delta"))
                "plan_updated" -> PlanUpdated(
                    if (json.isNull("explanation")) null
                    else json.optString("explanation").takeIf { it.isNotEmpty() },
                    arr("plan"),
                )
                "item_started" -> ItemStarted(obj("item"))
                "item_completed" -> ItemCompleted(obj("item"))
                "command_output_delta" -> CommandOutputDelta(
                    json.optString("itemId"), json.optString("delta"),
                    json.optBoolean("truncated", false),
                )
                "terminal_interaction" -> TerminalInteraction(
                    json.optString("itemId"),
                    json.opt("processId") as? String, json.opt("stdin") as? String,
                )
                "file_change_output_delta" -> FileChangeOutputDelta(
                    json.optString("itemId"), json.optString("delta"),
                    json.optBoolean("truncated", false),
                )
                "patch_updated" -> PatchUpdated(
                    json.optString("itemId"), arr("changes"), json.optBoolean("truncated", false),
                )
                "diff_updated" -> DiffUpdated(json.optString("diff"), json.optBoolean("truncated", false))
                "mcp_tool_progress" -> McpToolProgress(json.optString("itemId"), json.optString("message"))
                "token_usage" -> TokenUsage(obj("tokenUsage"))
                "model_rerouted" -> ModelRerouted(
                    json.opt("fromModel") as? String, json.opt("toModel") as? String,
                    json.opt("reason") as? String,
                )
                "auto_approval_review" -> AutoApprovalReview(json.optString("status"), obj("payload"))
                "hook" -> HookEvent(json.optString("status"), obj("payload"))
                "warning" -> Warning(json.optString("kind"), obj("payload"))
                "interaction_requested" -> InteractionRequested(CodexInteraction.parse(obj("interaction")))
                "interaction_resolved" -> InteractionResolved(
                    json.optString("id"), json.optString("reason", "answered"),
                )
                "raw" -> Raw(json.optString("method"), obj("params"))
                else -> Raw(json.optString("type").ifEmpty { "unknown" }, JSONObject(json.toString()))
            }
        }
    }
}
