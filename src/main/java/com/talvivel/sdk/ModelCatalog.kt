/*
 * Converts a list of text models and the default model and effort choice to and from org.json
 * objects. toJson writes each model's required fields, then adds the modality and service-tier
 * keys only when the model has them. parse reads the same keys back and fails if a required one is
 * missing. Absent keys and JSON null both come back as Kotlin null, so output from toJson parses
 * back to the same field values.
 */
package com.talvivel.sdk

import org.json.JSONArray
import org.json.JSONObject

data class ModelCatalog(
    val models: List<TextModel>,
    val defaults: TextModelDefaults,
) {
    /**
     * Builds a new object on each call. A null defaultReasoningEffort, default model or default
     * effort is written as JSON null, so those keys are always present.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put(
                "models",
                JSONArray().apply {
                    // Models are written in list order, and parse reads them back by index in the
                    // same order.
                    models.forEach { model ->
                        put(
                            JSONObject()
                                .put("id", model.id)
                                .put("displayName", model.displayName)
                                .put("supportedReasoningEfforts", JSONArray(model.supportedReasoningEfforts))
                                .put("defaultReasoningEffort", model.defaultReasoningEffort ?: JSONObject.NULL)
                                .put("isDefault", model.isDefault)
                                .apply {
                                    // When null, the key is left out rather than written as an
                                    // empty array, so parse restores null instead of an empty
                                    // list.
                                    model.inputModalities?.let { put("inputModalities", JSONArray(it)) }
                                    model.serviceTiers?.let {
                                        put(
                                            "serviceTiers",
                                            JSONArray(
                                                it.map { tier ->
                                                    JSONObject()
                                                        .put("id", tier.id)
                                                        .put("name", tier.name)
                                                        .put("description", tier.description)
                                                },
                                            ),
                                        )
                                    }
                                    // Written when either tiers or a default tier exists. Tiers
                                    // without a default give "defaultServiceTier": null, and when
                                    // both are null the key is omitted.
                                    if (model.serviceTiers != null || model.defaultServiceTier != null)
                                        put("defaultServiceTier", model.defaultServiceTier ?: JSONObject.NULL)
                                },
                        )
                    }
                },
            )
            .put(
                "defaults",
                JSONObject()
                    .put("model", defaults.model ?: JSONObject.NULL)
                    .put("effort", defaults.effort ?: JSONObject.NULL),
            )

    companion object {
        // isNull is true for a missing key as well as for JSON null, so both map to null here.
        private fun JSONObject.optionalString(name: String): String? =
            if (isNull(name)) null else getString(name)

        // Throws JSONException when models, defaults, or any model's id, displayName,
        // supportedReasoningEfforts or isDefault is missing. The optional keys may be absent.
        internal fun parse(data: JSONObject): ModelCatalog {
            val modelsJson = data.getJSONArray("models")
            val defaultsJson = data.getJSONObject("defaults")
            val models =
                (0 until modelsJson.length()).map { index ->
                    val item = modelsJson.getJSONObject(index)
                    val efforts = item.getJSONArray("supportedReasoningEfforts")
                    TextModel(
                        id = item.getString("id"),
                        displayName = item.getString("displayName"),
                        supportedReasoningEfforts = (0 until efforts.length()).map(efforts::getString),
                        defaultReasoningEffort = item.optionalString("defaultReasoningEffort"),
                        isDefault = item.getBoolean("isDefault"),
                        inputModalities =
                            item.optJSONArray("inputModalities")?.let { modalities ->
                                (0 until modalities.length()).map(modalities::getString)
                            },
                        serviceTiers =
                            item.optJSONArray("serviceTiers")?.let { tiers ->
                                (0 until tiers.length()).map { tierIndex ->
                                    val tier = tiers.getJSONObject(tierIndex)
                                    // Inside a serviceTiers array that is present, every tier must
                                    // carry id, name and description.
                                    ModelServiceTier(
                                        id = tier.getString("id"),
                                        name = tier.getString("name"),
                                        description = tier.getString("description"),
                                    )
                                }
                            },
                        defaultServiceTier = item.optionalString("defaultServiceTier"),
                    )
                }
            // The defaults object itself is required, but a missing model or effort key inside it
            // yields null.
            return ModelCatalog(
                models,
                TextModelDefaults(
                    defaultsJson.optionalString("model"),
                    defaultsJson.optionalString("effort"),
                ),
            )
        }
    }
}
