/*
 * Optional settings in an export; a null field leaves the current setting unchanged on import.
 */
package com.renreren.cockpit.nativeapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ApiKeysExportSettings(
    val defaultProvider: String? = null,
    val orAutoFailover: Boolean? = null,
    val orModeFilter: String? = null,
)
