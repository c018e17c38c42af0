package com.renreren.cockpit.nativeapp.ui.settings

/**
 * Every field has a default, so SettingsUiState() is a valid empty screen state.
 */
data class SettingsUiState(
    val snackbar: String? = null,
    val localBackupSummary: String? = null,
    val configuredKeys: Int = 0,
    val orTierBadge: String = "",
    val orCreditsLine: String? = null,
    val exportJsonPending: String? = null,
    val fullExportJsonPending: String? = null,
    val fullExportFileName: String = "cockpit-backup.json",
    val statsLine: String = "",
    val testingProviderId: String? = null,
)
