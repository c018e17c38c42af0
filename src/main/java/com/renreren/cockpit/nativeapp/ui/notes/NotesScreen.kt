/*
 * Shows a notes list that switches to an editor, with all state coming from two flows on
 * NotesViewModel. Whenever ui.editingId is non-null, the screen changes its title and navigation
 * button, hides the add button and replaces the list with title and content fields. Row taps,
 * deletes, the add button, field edits, save and cancel all call back into the view model, which
 * publishes new state that redraws the screen. A snackbar message in the ui state is shown once
 * and then cleared.
 */
package com.renreren.cockpit.nativeapp.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.renreren.cockpit.nativeapp.data.NoteEntity
import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesScreen(
    viewModel: NotesViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both flows are collected as Compose state, so each emission recomposes the screen with the
    // latest notes and editor state.
    val notes by viewModel.notes.collectAsState()
    val ui by viewModel.ui.collectAsState()
    // remember keeps one SnackbarHostState across recompositions; creating a new one each time
    // would drop a snackbar that is currently showing.
    val snackbar = remember { SnackbarHostState() }
    val isEditing = ui.editingId != null

    // The effect restarts whenever the message changes. showSnackbar suspends until the snackbar
    // is dismissed or times out, and only then is clearSnackbar called. If a new message arrives
    // first, the old coroutine is cancelled and its clearSnackbar call is skipped.
    LaunchedEffect(ui.snackbar) {
        ui.snackbar?.let {
            snackbar.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (isEditing) "Edit note"
                        else "Notes"
                    )
                },
                navigationIcon = {
                    if (isEditing) {
                        // While editing, the navigation button cancels the edit instead of calling
                        // onBack, so leaving the screen means leaving the editor first.
                        TextButton(onClick = viewModel::cancelEdit) { Text("Cancel") }
                    } else {
                        TextButton(onClick = onBack) { Text("Back") }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (!isEditing) {
                // The add button exists only outside the editor, so startNew cannot be triggered
                // while an edit is open.
                FloatingActionButton(onClick = viewModel::startNew) {
                    Icon(Icons.Default.Add, contentDescription = "New note")
                }
            }
        },
    ) { padding ->
        if (isEditing) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(CockpitSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(CockpitSpacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                // Both fields are controlled: they show ui.title and ui.content and forward each
                // change to the view model. Typed text appears only after the view model writes it
                // back into ui.
                OutlinedTextField(
                    value = ui.title,
                    onValueChange = viewModel::onTitleChange,
                    label = { Text("Title") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // weight(1f) gives the content field the column's leftover height, which keeps the
                // button row at the bottom; minLines = 8 sets its minimum height.
                OutlinedTextField(
                    value = ui.content,
                    onValueChange = viewModel::onContentChange,
                    label = { Text("Content") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    minLines = 8,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm)) {
                    // Both buttons take weight(1f), so they split the row width evenly.
                    Button(onClick = viewModel::save, modifier = Modifier.weight(1f)) {
                        Text("Save (queued offline)")
                    }
                    OutlinedButton(onClick = viewModel::cancelEdit, modifier = Modifier.weight(1f)) {
                        Text("Cancel")
                    }
                }
            }
        } else {
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(CockpitSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(CockpitSpacing.sm),
            ) {
                // Keying items by note id keeps each row's identity stable when notes are added or
                // removed. LazyColumn rejects duplicate keys, so ids must be unique within the
                // list.
                items(notes, key = { it.id }) { note ->
                    NoteRow(
                        note = note,
                        onClick = { viewModel.edit(note) },
                        onDelete = { viewModel.delete(note.id) },
                    )
                    // The divider is emitted inside each item, so one also follows the last note.
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun NoteRow(note: NoteEntity, onClick: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = CockpitSpacing.sm),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the text column all the width left after the delete icon, so long text
        // never pushes the icon out of the row.
        Column(Modifier.weight(1f)) {
            Text(note.title, style = MaterialTheme.typography.titleMedium)
            Text(
                note.content,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = "Delete")
        }
    }
}
