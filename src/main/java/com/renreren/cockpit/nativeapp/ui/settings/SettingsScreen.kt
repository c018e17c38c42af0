/*
 * Renders the settings screen: a field and a test button for each provider's API key, OpenRouter
 * credit and model-filter controls, full backup export and import, and the system prompt.
 * Persisted settings and screen state come from SettingsViewModel flows, and every button hands
 * its action to the view model. Key text is kept in a local snapshot map that is loaded from
 * ApiKeyStore, so edits stay local until saved. Results from the system document picker and share
 * sheet come back through activity-result launchers. LaunchedEffects watch view-model state to
 * show snackbars, reload key fields and start pending exports.
 */
package com.renreren.cockpit.nativeapp.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.renreren.cockpit.nativeapp.data.CockpitSettings
import com.renreren.cockpit.nativeapp.data.OpenRouterConstants
import com.renreren.cockpit.nativeapp.data.ProviderConfig
import com.renreren.cockpit.nativeapp.security.ApiKeyStore
import com.renreren.cockpit.nativeapp.ui.readDocumentText
import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Assembles the screen from two state sources: settings flow values drive the chips, switch and
 * prompt, and the ui state drives key counts, test status, credit and pending exports.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    apiKeyStore: ApiKeyStore,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Until the flow emits, the controls show the defaults of CockpitSettings().
    val settings by viewModel.settings.collectAsState(initial = CockpitSettings())
    // collectAsState() without an initial value is only defined for StateFlow, so viewModel.ui
    // must expose one.
    val ui by viewModel.ui.collectAsState()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val snackbar = remember { SnackbarHostState() }

    // Remembered across recompositions, so text typed into the key fields survives redraws of the
    // screen.
    val keyFields = remember { mutableStateMapOf<String, String>() }
    // This runs on every composition but only fills ids that are missing, so the stored key never
    // overwrites an edit already in the map; a provider with nothing stored starts as "".
    ProviderConfig.all.forEach { p ->
        if (!keyFields.containsKey(p.id)) {
            keyFields[p.id] = apiKeyStore.get(p.id).orEmpty()
        }
    }

    // OpenDocument hands back null when the user cancels the picker, and nothing is imported then.
    // The import runs in the composition scope, so it is cancelled if the screen leaves
    // composition.
    val importKeysLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { importKeysFromUri(ctx, uri, viewModel, keyFields, apiKeyStore) }
    }
    // The activity result is ignored, so onExportShared runs whether the user shared or dismissed
    // the chooser.
    val shareExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.onExportShared()
    }
    val importFullLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { importFullBackup(ctx, uri, viewModel) }
    }
    val shareFullExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.onFullExportShared()
    }

    // Keyed on the count of configured keys: whenever the count changes, every field is reloaded
    // from the store and unsaved edits are lost. A change that keeps the count the same does not
    // rerun this effect.
    LaunchedEffect(ui.configuredKeys) {
        ProviderConfig.all.forEach { p ->
            keyFields[p.id] = apiKeyStore.get(p.id).orEmpty()
        }
    }

    // showSnackbar suspends until the message is dismissed or times out, and clearSnackbar runs
    // only after that. If ui.snackbar changes in the meantime, the effect restarts, cancelling the
    // old display before its clear.
    LaunchedEffect(ui.snackbar) {
        ui.snackbar?.let { msg ->
            snackbar.showSnackbar(msg)
            viewModel.clearSnackbar()
        }
    }

    // Runs each time the pending export value changes. A non-null value opens a share chooser, or
    // copies the export to the clipboard if shareExportFile returns no intent.
    LaunchedEffect(ui.exportJsonPending) {
        if (ui.exportJsonPending != null) {
            val intent = viewModel.shareExportFile()
            if (intent != null) {
                shareExportLauncher.launch(Intent.createChooser(intent, "Exporter clés API"))
            } else {
                viewModel.copyExportToClipboard()
            }
        }
    }

    // Unlike the key export, this has no clipboard path: when shareFullExportFile returns null,
    // nothing is launched.
    LaunchedEffect(ui.fullExportJsonPending) {
        if (ui.fullExportJsonPending != null) {
            val intent = viewModel.shareFullExportFile()
            if (intent != null) {
                shareFullExportLauncher.launch(Intent.createChooser(intent, "Export complet Cockpit"))
            }
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Réglages") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Retour") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(CockpitSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(CockpitSpacing.md)
        ) {
            Text("Clés API", style = MaterialTheme.typography.titleMedium)
            Text(
                "${ui.configuredKeys} clé(s) active(s) · stockage chiffré local",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The line appears only when the view model reports a local backup summary.
            ui.localBackupSummary?.let { summary ->
                Text("Sauvegarde locale : $summary", style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(onClick = { viewModel.restoreLocalBackup() }, modifier = Modifier.fillMaxWidth()) {
                Text("Restaurer la sauvegarde locale")
            }

            ProviderConfig.all.forEach { provider ->
                val value = keyFields[provider.id].orEmpty()
                // Edits go only into keyFields. PasswordVisualTransformation masks the key, and
                // supporting text is shown only for a description that is not blank.
                OutlinedTextField(
                    value = value,
                    onValueChange = { keyFields[provider.id] = it },
                    label = { Text(provider.name) },
                    placeholder = { Text(provider.keyHint) },
                    supportingText = provider.description.takeIf { it.isNotBlank() }?.let { { Text(it) } },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                // Every test button is disabled while any provider test runs. The test uses the
                // field's current text, which may not be saved yet.
                OutlinedButton(
                    onClick = { viewModel.testProvider(provider.id, keyFields[provider.id].orEmpty()) },
                    enabled = ui.testingProviderId == null,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Label priority: a running test shows "Test…", a result with ok == true adds
                    // a check mark, and a failed or untested provider shows the plain label.
                    Text(
                        when {
                            ui.testingProviderId == provider.id -> "Test…"
                            ui.providerTestResults[provider.id]?.ok == true -> "Tester ${provider.name} ✓"
                            else -> "Tester ${provider.name}"
                        }
                    )
                }
            }

            // Sends one entry per provider, with cleared fields sent as empty strings rather than
            // left out.
            Button(
                onClick = {
                    viewModel.saveKeys(ProviderConfig.all.associate { p -> p.id to keyFields[p.id].orEmpty() })
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Enregistrer les clés") }

            Row(horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm)) {
                OutlinedButton(onClick = { viewModel.clearApiKeys() }, modifier = Modifier.weight(1f)) {
                    Text("Réinitialiser")
                }
                // The picker offers JSON and plain-text documents; the chosen uri goes to
                // importKeysFromUri through importKeysLauncher.
                OutlinedButton(
                    onClick = {
                        importKeysLauncher.launch(arrayOf("application/json", "text/plain"))
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("Importer JSON") }
            }
            // The clipboard import updates the store through the view model. The fields are
            // reloaded only by the configuredKeys effect, so the count must change for them to
            // refresh.
            OutlinedButton(onClick = { viewModel.importFromClipboard() }, modifier = Modifier.fillMaxWidth()) {
                Text("Importer depuis le presse-papiers")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm)) {
                // Export starts through exportKeys. The share sheet or clipboard copy follows from
                // the exportJsonPending effect above.
                OutlinedButton(
                    onClick = { viewModel.exportKeys() },
                    modifier = Modifier.weight(1f)
                ) { Text("Exporter") }
                OutlinedButton(
                    onClick = { viewModel.exportKeys() },
                    modifier = Modifier.weight(1f)
                ) { Text("Partager") }
            }

            HorizontalDivider()

            Text("OpenRouter", style = MaterialTheme.typography.titleMedium)
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Column(
                    modifier = Modifier.padding(CockpitSpacing.md),
                    verticalArrangement = Arrangement.spacedBy(CockpitSpacing.xs)
                ) {
                    Text("🔑 Configuré", style = MaterialTheme.typography.labelMedium)
                    // A blank badge counts as still loading and shows a spinner. Once it is set, "
                    // (cache)" is added while orCatalogError is non-null.
                    if (ui.orTierBadge.isBlank()) {
                        CircularProgressIndicator(modifier = Modifier.height(24.dp), strokeWidth = 2.dp)
                    } else {
                        Text(
                            ui.orTierBadge + if (ui.orCatalogError != null) " (cache)" else "",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Credit is shown only when the limit is positive. With usedRatio 0.256, pct
                    // is 26, and ${"$"} writes a literal dollar sign before usage and limit.
                    ui.orCredit?.let { info ->
                        if (info.limit > 0) {
                            val pct = (info.usedRatio * 100).roundToInt()
                            Text("${"$"}${info.usage} / ${"$"}${info.limit} ($pct%)", style = MaterialTheme.typography.bodySmall)
                            LinearProgressIndicator(
                                progress = { info.usedRatio.toFloat() },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }

            // Each pair is a label and the URL it opens; a tap goes through openLink and the view
            // model's openUrl intent.
            listOf(
                "🔑 Clés gratuites" to OpenRouterConstants.URL_KEYS,
                "📋 Modèles" to OpenRouterConstants.URL_MODELS,
                "🆓 Modèles free" to OpenRouterConstants.URL_MODELS_FREE,
                "💬 openrouter.ai/chat" to OpenRouterConstants.URL_CHAT,
                "📖 Quickstart" to OpenRouterConstants.URL_DOCS
            ).forEach { (label, url) ->
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .clickable { openLink(ctx, viewModel, url) }
                        .padding(vertical = CockpitSpacing.xs)
                )
            }

            Text("Filtre modèles", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm)) {
                // The first item of each pair is the value stored in settings, and the second is
                // the chip label. A chip is selected only when orModeFilter matches its value
                // exactly, so an unknown stored value selects no chip.
                listOf(
                    "smart" to "Smart",
                    "free" to "🆓 Free",
                    "vision" to "👁 Vision",
                    "premium" to "💳 Premium",
                    "all" to "Tous"
                ).forEach { (value, label) ->
                    FilterChip(
                        selected = settings.orModeFilter == value,
                        onClick = { viewModel.updateOrModeFilter(value) },
                        label = { Text(label) }
                    )
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Auto-failover 429")
                // The switch shows the persisted setting and passes each new checked state
                // straight to updateOrAutoFailover.
                Switch(
                    checked = settings.orAutoFailover,
                    onCheckedChange = viewModel::updateOrAutoFailover
                )
            }

            HorizontalDivider()
            Text("Backup complet v3", style = MaterialTheme.typography.titleMedium)
            Text(
                "Sessions, notes, personas — compatible cockpit web.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The stats line is hidden while it is blank.
            if (ui.statsLine.isNotBlank()) {
                Text(ui.statsLine, style = MaterialTheme.typography.bodySmall)
            }
            // "Exporter complet" only asks the view model to prepare the export; the share chooser
            // comes from the fullExportJsonPending effect.
            Row(horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm)) {
                OutlinedButton(onClick = { viewModel.exportFullBackup() }, modifier = Modifier.weight(1f)) {
                    Text("Exporter complet")
                }
                OutlinedButton(
                    onClick = { importFullLauncher.launch(arrayOf("application/json", "text/plain")) },
                    modifier = Modifier.weight(1f)
                ) { Text("Importer complet") }
            }

            HorizontalDivider()
            Text("Prompt système", style = MaterialTheme.typography.titleMedium)
            // The field shows settings.systemPrompt, so each keystroke appears only after
            // updateSystemPrompt leads to a new settings emission.
            OutlinedTextField(
                value = settings.systemPrompt,
                onValueChange = viewModel::updateSystemPrompt,
                placeholder = { Text("Instructions (optionnel)") },
                minLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/** Imports a keys file; the fields then show the stored keys. */
suspend fun importKeysFromUri(
    ctx: Context,
    uri: Uri,
    viewModel: SettingsViewModel,
    keyFields: SnapshotStateMap<String, String>,
    apiKeyStore: ApiKeyStore,
) {
    // The whole document is read as text before importFromJson runs, so the fields below reload
    // only after that import call returns.
    viewModel.importFromJson(readDocumentText(ctx, uri))
    // Every provider field is overwritten from the store, which also drops edits that were not
    // saved. This covers imports that leave the configured-key count unchanged, where the effect
    // would not rerun.
    ProviderConfig.all.forEach { p -> keyFields[p.id] = apiKeyStore.get(p.id).orEmpty() }
}

/**
 * Passes the whole document text to the view model. No key fields are reloaded here, so they
 * change only if the configured-key count changes.
 */
suspend fun importFullBackup(ctx: Context, uri: Uri, viewModel: SettingsViewModel) {
    viewModel.importFullBackup(readDocumentText(ctx, uri))
}

/**
 * The intent is built by viewModel.openUrl and started from the composition's context.
 */
fun openLink(ctx: Context, viewModel: SettingsViewModel, url: String) {
    ctx.startActivity(viewModel.openUrl(url))
}
