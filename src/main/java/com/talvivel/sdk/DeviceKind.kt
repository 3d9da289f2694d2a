/*
 * The kind of device the app runs on, sent to the computer with the session; only a TV may
 * stream games.
 */
package com.talvivel.sdk

import android.content.Context
import android.content.res.Configuration

enum class DeviceKind(val wireName: String) {
    PHONE("phone"),
    TV("tv"),
    ;

    companion object {
        /** A television UI mode makes the device a TV; every other mode counts as a phone. */
        fun current(context: Context): DeviceKind =
            if (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK ==
                Configuration.UI_MODE_TYPE_TELEVISION
            ) TV else PHONE
    }
}
