/*
 * JSON shape of an API key export. Defaults let files with missing fields still parse, and writers
 * recompute keysCount from apiKeys.
 */
package com.renreren.cockpit.nativeapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ApiKeysExportPayload(
    val exportType: String = EXPORT_TYPE,
    val version: Int = EXPORT_VERSION,
    val exported: Long = System.currentTimeMillis(),
    val app: String = "cockpit-native-compose",
    val keysCount: Int = 0,
    val apiKeys: Map<String, String> = emptyMap(),
    val settings: ApiKeysExportSettings? = null,
)
