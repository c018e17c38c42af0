package com.renreren.cockpit.nativeapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Same values as the exportType and version defaults in ApiKeysExportPayload; keep them equal.
 */
private const val EXPORT_TYPE = "cockpit-api-keys"
private const val EXPORT_VERSION = 1

/** Preferences DataStore of its own, used for the API key backup. */
private val Context.apiBackupStore by preferencesDataStore(name = "cockpit_api_backup")
