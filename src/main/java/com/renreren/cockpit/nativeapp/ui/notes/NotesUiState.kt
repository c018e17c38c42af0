/*
 * Immutable note editor state: edited note id, draft text, and snackbar message.
 */
package com.renreren.cockpit.nativeapp.ui.notes

data class NotesUiState(
    val editingId: String? = null,
    val title: String = "",
    val content: String = "",
    val snackbar: String? = null,
)
