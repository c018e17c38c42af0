/*
 * Holds the agents screen's pending snackbar message, or null when none.
 */
package com.renreren.cockpit.nativeapp.ui.agents

data class AgentsUiState(
    val snackbar: String? = null,
)
