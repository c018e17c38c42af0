/*
 * Renders the chat screen: a top bar, the message area and a composer, all driven by the
 * `ChatViewModel` state flows `ui` and `conversations`, which are collected as Compose state. User
 * actions go straight to ViewModel methods, and the ViewModel answers by changing `ui` fields. Two
 * `LaunchedEffect`s watch those fields: one shows a snackbar and then clears it, and the other
 * turns a pending Markdown export into a system share chooser. Two system launchers return
 * results: the share chooser reports back through `onExportMdShared`, and the document picker
 * hands the chosen URI to `attachUriToChat` in a coroutine.
 */
package com.renreren.cockpit.nativeapp.ui.chat

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.renreren.cockpit.nativeapp.data.MessageEntity
import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing
import kotlinx.coroutines.launch

/**
 * Écran de conversation : barre supérieure, liste, compositeur.
 */
@Composable
fun ChatScreen(
    viewModel: ChatViewModel,
    messages: List<MessageEntity>,
    onOpenDrawer: () -> Unit,
) {
    val ui by viewModel.ui.collectAsState()
    val conversations by viewModel.conversations.collectAsState()
    // Both conditions must hold, so an empty conversation with a draft of "hi" shows an empty
    // MessageList, not the EmptyChat suggestions.
    val isEmpty = messages.isEmpty() && ui.draft.isBlank()

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Uses remember, not rememberSaveable, so an open menu closes when the configuration changes.
    var menuExpanded by remember { mutableStateOf(false) }

    // Export Markdown : partage via un sélecteur système.
    val exportMdLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) {
        // Le résultat est ignoré : on signale au VM que l'export a été partagé.
        viewModel.onExportMdShared()
    }

    // Sélecteur système (SAF) pour joindre un fichier / une image.
    val attachLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The coroutine is tied to this composition and is cancelled if the screen leaves it; `ui`
        // is the value read during composition.
        scope.launch { attachUriToChat(context, uri, viewModel, ui) }
    }

    // Keyed on the message text, so repeating the same message does nothing until it has been
    // cleared to null.
    LaunchedEffect(ui.snackbar) {
        // `showSnackbar` suspends until the snackbar is dismissed or times out, and only then is
        // it cleared; if `ui.snackbar` changes meanwhile, the effect restarts and this clear is
        // skipped.
        ui.snackbar?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.clearSnackbar()
        }
    }

    // Quand le VM signale un export Markdown en attente, on construit l'Intent
    // via shareExportMd() et on lance le sélecteur seulement s'il n'est pas null.
    LaunchedEffect(ui.exportMdPending) {
        // The effect also runs on first composition, when nothing is pending.
        if (ui.exportMdPending == null) return@LaunchedEffect
        // When this returns null, no chooser opens, and nothing here resets `exportMdPending`.
        val chooser = viewModel.shareExportMd()
        if (chooser != null) {
            // The launcher callback ignores the result code, so cancelling the chooser still
            // counts as shared.
            exportMdLauncher.launch(Intent.createChooser(chooser, "Exporter conversation"))
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Tapping the dot asks the ViewModel to check the connection to
                        // `currentHost` again.
                        ConnectionDot(viewModel.currentHost) { viewModel.checkConnection() }
                        // False when no stored conversation matches the id.
                        val canRename =
                            conversations.find {
                                // The lookup is a linear scan over all conversations, repeated on
                                // every recomposition of the title.
                                it.id == ui.conversationId
                            } != null
                        // Otherwise the title falls back to plain, non-clickable text.
                        if (canRename && ui.conversationId != null) {
                            // Titre cliquable pour renommer la conversation.
                            var renameOpen by remember { mutableStateOf(false) }
                            // This state is remembered inside the branch, so it is discarded and
                            // the dialog closes if the conversation stops matching.
                            var editTitle by remember { mutableStateOf("") }
                            // Opening copies the current title into the edit buffer, so the dialog
                            // never starts from an older, abandoned edit.
                            ClickableTitle(
                                title = ui.title,
                                onOpen = { editTitle = ui.title; renameOpen = true },
                            )
                            if (renameOpen) {
                                // Confirm reads the id again; if it has become null, the rename is
                                // skipped but the dialog still closes.
                                RenameDialog(
                                    currentTitle = editTitle,
                                    onDismiss = { renameOpen = false },
                                    onConfirm = { title ->
                                        ui.conversationId?.let { viewModel.renameConversation(it, title) }
                                        renameOpen = false
                                    },
                                    onDraftChange = { editTitle = it },
                                )
                            }
                        } else {
                            // Used for a new chat with no id, or for an id that no stored
                            // conversation has.
                            Text(text = ui.title, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onOpenDrawer) {
                        // These content descriptions are the labels read out by accessibility
                        // services.
                        Icon(Icons.Default.Menu, contentDescription = "Menu")
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.newConversation() }) {
                        Icon(Icons.Default.Add, contentDescription = "Nouvelle conversation")
                    }
                    Box {
                        // Each menu item below closes the menu first and then calls the ViewModel.
                        IconButton(onClick = { menuExpanded = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "Options")
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            // Tidies the draft: blank and comment lines are dropped.
                            DropdownMenuItem(
                                text = { Text("Optimiser le brouillon") },
                                onClick = {
                                    menuExpanded = false
                                    viewModel.optimizeDraft()
                                },
                            )
                            // Export and duplicate show only once there is a conversation.
                            if (conversations.isNotEmpty()) {
                                // The check is whether any conversation is stored, not whether the
                                // active one is, so these items can appear for an unsaved chat.
                                DropdownMenuItem(
                                    text = { Text("Exporter la conversation (Markdown)") },
                                    onClick = {
                                        menuExpanded = false
                                        viewModel.exportConversationMd()
                                    },
                                )
                                DropdownMenuItem(
                                    text = { Text("Dupliquer la conversation") },
                                    onClick = {
                                        menuExpanded = false
                                        viewModel.duplicateActiveConversation()
                                    },
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Both branches take weight(1f), so the message area fills the height left above the
            // chip and the composer.
            if (isEmpty) {
                // Picking a suggestion writes it into the draft, which makes `isEmpty` false at
                // the next recomposition unless the text is blank.
                EmptyChat(
                    onSuggestion = { viewModel.onDraftChange(it) },
                    onLoadLtx2 = { viewModel.loadAgent("ltx2") },
                    modifier = Modifier.weight(1f),
                )
            } else {
                MessageList(
                    messages = messages,
                    onCopy = { viewModel.copyMessage(it) },
                    onRegenerate = { viewModel.regenerateLastMessage() },
                    modifier = Modifier.weight(1f),
                )
            }

            // The model chip opens the provider and model sheet.
            AssistChip(
                onClick = { viewModel.openModelSheet() },
                label = { Text(ui.modelName) },
                modifier = Modifier.padding(horizontal = CockpitSpacing.md),
            )
            // Attaching restricts the picker to images, PDFs and text; cancelling gives a null
            // URI, which the attach callback drops.
            ComposerBar(
                draft = ui.draft,
                isGenerating = ui.isGenerating,
                onDraftChange = { viewModel.onDraftChange(it) },
                onSend = { viewModel.sendMessage() },
                onStop = { viewModel.stopGeneration() },
                onAttach = {
                    attachLauncher.launch(arrayOf("image/*", "application/pdf", "text/*"))
                },
            )
        }
    }
}
