/*
 * Holds the note editor state in one StateFlow and exposes the DAO's notes as a shared StateFlow.
 * Editing begins with startNew or edit, and text changes are copied into that state. save and
 * delete write through the DAO in viewModelScope, then reset the editor and set a snackbar
 * message, which the UI clears with clearSnackbar.
 */
package com.renreren.cockpit.nativeapp.ui.notes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renreren.cockpit.nativeapp.data.NoteDao
import com.renreren.cockpit.nativeapp.data.NoteEntity
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class NotesViewModel(private val noteDao: NoteDao) : ViewModel() {

    private val _ui = MutableStateFlow(NotesUiState())
    val ui: StateFlow<NotesUiState> = _ui.asStateFlow()

    /**
     * Upstream collection stays active for 5000 ms after the last subscriber leaves, and the list
     * is empty until the DAO first emits.
     */
    val notes: StateFlow<List<NoteEntity>> = noteDao.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * "new" marks an unsaved note, and save replaces it with a fresh UUID.
     */
    fun startNew() { _ui.value = NotesUiState(editingId = "new") }

    fun edit(note: NoteEntity) {
        _ui.value = NotesUiState(editingId = note.id, title = note.title, content = note.content)
    }

    fun onTitleChange(value: String) { _ui.value = _ui.value.copy(title = value) }
    fun onContentChange(value: String) { _ui.value = _ui.value.copy(content = value) }

    fun save() {
        val state = _ui.value
        val title = state.title.trim().ifBlank { "Note sans titre" }
        val content = state.content.trim()
        if (content.isBlank()) {
            showSnackbar("❌ Contenu vide")
            return
        }
        viewModelScope.launch {
            val id = if (state.editingId == "new" || state.editingId == null) UUID.randomUUID().toString()
                     else state.editingId
            noteDao.upsert(NoteEntity(id = id, title = title, content = content))
            // The reset comes before showSnackbar because a fresh NotesUiState would otherwise
            // wipe the message.
            _ui.value = NotesUiState()
            showSnackbar("✅ Note enregistrée")
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            noteDao.delete(id)
            // The editor closes only when the deleted note is the one currently open.
            if (_ui.value.editingId == id) _ui.value = NotesUiState()
            showSnackbar("Note supprimée")
        }
    }

    fun cancelEdit() { _ui.value = NotesUiState() }
    fun clearSnackbar() { _ui.value = _ui.value.copy(snackbar = null) }

    private fun showSnackbar(msg: String) { _ui.value = _ui.value.copy(snackbar = msg) }
}
