package com.renreren.cockpit.nativeapp.ui.settings

import com.renreren.cockpit.nativeapp.network.CreditsData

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
    /** Set when refreshStatus could not fetch the OpenRouter status; the badge shown is older. */
    val orCatalogError: String? = null,
    val orCredit: CreditsData? = null,
    /** Last key test of each provider, by provider id. */
    val providerTestResults: Map<String, ProviderTestResult> = emptyMap(),
)

data class ProviderTestResult(val ok: Boolean)
