/*
 * Describes a stream launch and turns it into request JSON, refusing any request that names both
 * or neither of preset and threadId.
 */
package com.talvivel.sdk

import org.json.JSONObject

data class GameStreamRequest @JvmOverloads constructor(
    val preset: String? = null,
    val threadId: String? = null,
    val entryFile: String? = null,
    val width: Int = 1920,
    val height: Int = 1080,
    val fps: Int = 60,
    val bitrateKbps: Int = 12_000,
    val tvRemoteAutoGas: Boolean = true,
) {
    internal fun toJson(): JSONObject {
        val presetSet = !preset.isNullOrBlank()
        val threadSet = !threadId.isNullOrBlank()
        if (presetSet == threadSet) throw TalvivelException("Укажите либо preset, либо threadId для запуска стрима.")
        return JSONObject().apply {
            if (presetSet) put("preset", preset!!.trim())
            if (threadSet) put("threadId", checkedThread(threadId!!))
            // entryFile is trimmed before checkedWorkspacePath sees it, and a blank value adds no
            // key.
            if (!entryFile.isNullOrBlank()) put("entryFile", checkedWorkspacePath(entryFile.trim()))
            // Out-of-range values are clamped, not rejected: width 3840 is sent as 1920, fps 120
            // as 60, and bitrate 1000 as 2500.
            put("width", width.coerceIn(640, 1920))
            put("height", height.coerceIn(360, 1080))
            put("fps", fps.coerceIn(24, 60))
            put("bitrateKbps", bitrateKbps.coerceIn(2500, 30_000))
            put("tvRemoteAutoGas", tvRemoteAutoGas)
        }
    }
}
