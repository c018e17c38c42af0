/*
 * Project screen state: an optional snackbar message and an optional exportPending value.
 */
package com.renreren.cockpit.nativeapp.ui.project

data class ProjectUiState(
    val snackbar: String? = null,
    val exportPending: String? = null,
)
