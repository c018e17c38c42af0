/*
 * Renders a screen where the user picks one text tool, chooses its action, types input, runs the
 * transform and reads the result. Every displayed value comes from the view model's ui state, and
 * every interaction is forwarded to a view-model method. The composable keeps no state of its own
 * beyond the scroll position. Sending passes the caller's onSendToChat callback into the view
 * model, which decides whether to call it.
 */
package com.renreren.cockpit.nativeapp.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing

/**
 * The opt-ins are needed because TopAppBar and FlowRow are marked experimental in their libraries.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ToolsScreen(
    viewModel: ToolsViewModel,
    onBack: () -> Unit,
    onSendToChat: (String) -> Unit = {},
) {
    // The delegate reads the latest emitted state, so any change to ui recomposes the whole
    // screen.
    val ui by viewModel.ui.collectAsState()
    Scaffold(
        topBar = { TopAppBar(title = { Text("Outils rapides") }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.Menu, null) } }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(CockpitSpacing.lg), verticalArrangement = Arrangement.spacedBy(CockpitSpacing.md)) {
            // FlowRow wraps the chips onto further lines when they exceed the screen width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm), verticalArrangement = Arrangement.Top) {
                // The tool list is read straight from the view model, while the selection comes
                // from ui; if activeToolId matches no tool id, no chip is selected.
                viewModel.tools.forEach { tool -> FilterChip(selected = ui.activeToolId == tool.id, onClick = { viewModel.selectTool(tool.id) }, label = { Text(tool.name) }) }
            }
            // If no tool matches activeToolId, no description is shown.
            viewModel.tools.firstOrNull { it.id == ui.activeToolId }?.let { Text(it.desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Only the ids "json", "base64" and "url" get an action row; any other tool shows just
            // the input and result fields.
            if (ui.activeToolId == "json") {
                Row(horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm), verticalAlignment = Alignment.Top) {
                    listOf("format" to "Formater", "minify" to "Minifier", "validate" to "Valider").forEach { (id, label) -> FilterChip(selected = ui.jsonAction == id, onClick = { viewModel.setJsonAction(id) }, label = { Text(label) }) }
                }
            }
            // Base64 and URL share one action, encode or decode.
            if (ui.activeToolId == "base64" || ui.activeToolId == "url") {
                Row(horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm), verticalAlignment = Alignment.Top) {
                    // Because both tools read base64Action, choosing decode under base64 also
                    // shows decode selected after switching to url.
                    listOf("encode" to "Encoder", "decode" to "Décoder").forEach { (id, label) -> FilterChip(selected = ui.base64Action == id, onClick = { viewModel.setBase64Action(id) }, label = { Text(label) }) }
                }
            }
            // The field shows ui.input, so typed text appears only once onInputChange updates the
            // state.
            OutlinedTextField(value = ui.input, onValueChange = viewModel::onInputChange, modifier = Modifier.fillMaxWidth(), label = { Text("Entrée") }, minLines = 4)
            Row(horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm), verticalAlignment = Alignment.Top) {
                Button(onClick = viewModel::runTool) { Text("Transformer") }
                // Blank output is not sent to the chat.
                Button(onClick = { viewModel.sendOutputToChat(onSendToChat) }) { Text("Envoyer au chat") }
            }
            // The no-op change handler and readOnly mean only the view model can change this text.
            OutlinedTextField(value = ui.output, onValueChange = {}, modifier = Modifier.fillMaxWidth(), readOnly = true, label = { Text("Résultat") }, minLines = 5)
        }
    }
}
