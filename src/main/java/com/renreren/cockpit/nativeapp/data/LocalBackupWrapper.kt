package com.renreren.cockpit.nativeapp.data

import com.squareup.moshi.JsonClass

/** Enveloppe de sauvegarde locale. */
@JsonClass(generateAdapter = true)
internal data class LocalBackupWrapper(
    val savedAt: Long = System.currentTimeMillis(),
    val payload: ApiKeysExportPayload,
)
