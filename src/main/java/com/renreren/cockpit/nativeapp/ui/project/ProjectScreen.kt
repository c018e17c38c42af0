/*
 * Renders an editable form for the project that ProjectViewModel holds, plus buttons to export,
 * import, inject into chat, reload and clear it. The screen reads two StateFlows from the view
 * model: `project` fills the fields and `ui` carries one-off signals. Every edit goes back through
 * `viewModel.update` as a copied project, so the fields only show what the view model emits next.
 * A snackbar message or a pending export in `ui` starts a side effect: showing then clearing the
 * message, or opening a share chooser. Import goes the other way, from a document picker to file
 * text to `importJson`.
 */
package com.renreren.cockpit.nativeapp.ui.project

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.renreren.cockpit.nativeapp.ui.readDocumentText
import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectScreen(
    viewModel: ProjectViewModel,
    onBack: () -> Unit,
    onInjectChat: (String) -> Unit = {},
) {
    // `collectAsState()` with no initial value needs a StateFlow, and each new emission recomposes
    // the form.
    val project by viewModel.project.collectAsState()
    val ui by viewModel.ui.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // OpenDocument gives a null Uri when the user backs out of the picker, and then nothing is
    // imported.
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // Reading the file suspends, so it runs in the composition's scope; leaving the screen
            // cancels the scope and drops an unfinished import.
            scope.launch {
                val blob = importProjectFromUri(context, uri)
                viewModel.importJson(blob)
            }
        }

    // The result code is never read, so `onExportShared` runs after the chooser closes, whether
    // the user sent the file or cancelled.
    val shareLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Called whatever the result of the share chooser
            viewModel.onExportShared()
        }

    // Keyed on the message text. `clearSnackbar` runs only after `showSnackbar` returns, when the
    // snackbar is dismissed or times out. Resetting the message lets the same text be shown again
    // later.
    LaunchedEffect(ui.snackbar) {
        ui.snackbar?.let {
            snackbar.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }

    // Restarts each time `exportPending` changes. When `shareExport` returns null, no chooser
    // opens and `onExportShared` is not called from here.
    LaunchedEffect(ui.exportPending) {
        if (ui.exportPending != null) {
            val intent = viewModel.shareExport()
            if (intent != null) {
                shareLauncher.launch(Intent.createChooser(intent, "Exporter projet"))
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { topBarTitle() },
                navigationIcon = { backNavigationIcon(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(CockpitSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(CockpitSpacing.md),
        ) {
            // The field's value comes from `project`, so each keystroke must reach the view model
            // and come back before the text updates.
            OutlinedTextField(
                value = project.projectName,
                onValueChange = { text -> viewModel.update { it.copy(projectName = text) } },
                modifier = Modifier.fillMaxWidth(),
                label = { nameLabel() },
                singleLine = true,
            )
            OutlinedTextField(
                value = project.description,
                onValueChange = { text -> viewModel.update { it.copy(description = text) } },
                modifier = Modifier.fillMaxWidth(),
                label = { descriptionLabel() },
                minLines = 3,
            )
            OutlinedTextField(
                value = project.currentState,
                onValueChange = { text -> viewModel.update { it.copy(currentState = text) } },
                modifier = Modifier.fillMaxWidth(),
                label = { stateLabel() },
                minLines = 2,
            )
            // Modules go in as one line each and come back with `lines()`. For example, "a\nb"
            // becomes ["a", "b"], and "a\n" becomes ["a", ""], so a new empty line can be typed.
            // Empty text becomes an empty list instead of `lines()`'s [""], so an empty list still
            // joins back to "".
            OutlinedTextField(
                value = project.modules.joinToString("\n"),
                onValueChange = { text ->
                    viewModel.update { it.copy(modules = if (text.isEmpty()) emptyList() else text.lines()) }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { modulesLabel() },
                minLines = 4,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm)) {
                Button(
                    onClick = { viewModel.exportProject() },
                    modifier = Modifier.weight(1f),
                ) { saveButtonLabel() }
                // Limits the picker to files with the application/json MIME type.
                OutlinedButton(
                    onClick = { importLauncher.launch(arrayOf("application/json")) },
                    modifier = Modifier.weight(1f),
                ) {
                    importButtonLabel()
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm)) {
                // Passes on the caller's callback. With the default no-op, injecting has no effect
                // outside the view model.
                OutlinedButton(
                    onClick = { viewModel.injectContextToChat(onInjectChat) },
                    modifier = Modifier.weight(1f),
                ) {
                    injectButtonLabel()
                }
                // Both `reload` and `clearProject` change `project`, and the fields redraw from
                // the new emission.
                OutlinedButton(
                    onClick = { viewModel.reload() },
                    modifier = Modifier.weight(1f),
                ) {
                    reloadButtonLabel()
                }
            }
            OutlinedButton(
                onClick = { viewModel.clearProject() },
                modifier = Modifier.fillMaxWidth(),
            ) {
                clearButtonLabel()
            }
        }
    }
}

/** Text of the picked project-export file. */
suspend fun importProjectFromUri(context: Context, uri: Uri): String = readDocumentText(context, uri)

/**
 * Labels are fixed French strings, not string resources.
 */
@Composable private fun topBarTitle() = Text("Projet")

@Composable private fun backNavigationIcon(onBack: () -> Unit) = TextButton(onClick = onBack) { Text("Retour") }

@Composable private fun nameLabel() = Text("Nom du projet")

@Composable private fun descriptionLabel() = Text("Description")

@Composable private fun stateLabel() = Text("État actuel")

@Composable private fun modulesLabel() = Text("Modules (un par ligne)")

@Composable private fun saveButtonLabel() = Text("Exporter JSON")

@Composable private fun importButtonLabel() = Text("Importer")

@Composable private fun injectButtonLabel() = Text("Injecter dans le chat")

@Composable private fun reloadButtonLabel() = Text("Recharger")

@Composable private fun clearButtonLabel() = Text("Vider")
