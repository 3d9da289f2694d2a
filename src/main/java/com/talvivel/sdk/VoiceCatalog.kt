/*
 * Holds the voices the computer offers and the selected one, and converts them to JSON.
 */
package com.talvivel.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * The voices offered by the computer and the currently selected one, if any.
 */
public data class VoiceCatalog(
    val voices: List<TalvivelVoice>,
    val currentVoice: String?
) {
    /**
     * Each voice becomes an object with only its voice and name, and a missing selection is
     * written as JSON null so the currentVoice key stays present.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put(
                "voices",
                JSONArray(
                    voices.map {
                        JSONObject()
                            .put("voice", it.voice)
                            .put("name", it.name)
                    }
                )
            )
            .put("currentVoice", currentVoice ?: JSONObject.NULL)
}
