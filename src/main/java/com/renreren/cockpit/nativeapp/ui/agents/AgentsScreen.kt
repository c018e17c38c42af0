/*
 * Builds the agents screen from three state flows in the view model: the persona list, the active
 * persona id and a UI state that carries an optional snackbar message. Each persona becomes a
 * card, and the card whose id equals the active id is highlighted and gets a check mark. Button
 * and card clicks go straight to view model calls. A snackbar message is shown once and then
 * handed back through clearSnackbar, so the view model must expose new messages through
 * ui.snackbar to have them displayed.
 */
package com.renreren.cockpit.nativeapp.ui.agents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renreren.cockpit.nativeapp.data.PersonaEntity
import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing

/**
 * Agents screen. Lists the personas, shows which one is active, and lets the
 * user select an existing agent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentsScreen(
    viewModel: AgentsViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each collected flow triggers recomposition when it emits, so selecting or adding a persona
    // in the view model updates the highlight without local state here.
    val personas by viewModel.personas.collectAsState()
    val activePersonaId by viewModel.activePersonaId.collectAsState()
    val ui by viewModel.ui.collectAsState()

    // remember keeps one host across recompositions, so a snackbar already on screen is not lost
    // when the lists change.
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect is keyed on the message text. showSnackbar suspends until the snackbar is
    // dismissed, and only then is the message cleared. A new message arriving meanwhile cancels
    // and restarts the effect. Clearing to null is what lets a later identical message count as a
    // change and show again.
    LaunchedEffect(ui.snackbar) {
        val message = ui.snackbar
        if (message != null) {
            snackbarHostState.showSnackbar(message)
            viewModel.clearSnackbar()
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Agents") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("Retour") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(CockpitSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(CockpitSpacing.md),
        ) {
            Text(
                text = "Choisissez un agent pour adapter le comportement de l'IA.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Adds a custom persona named "Agent Custom" and makes it the active one.
            OutlinedButton(
                onClick = { viewModel.addPersona("Agent Custom") },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("+ Nouvel Agent")
            }
            // Leaves every agent: the chat goes back to the general mode.
            OutlinedButton(
                onClick = { viewModel.clearPersona() },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Aucun agent")
            }

            // When no persona id equals activePersonaId, for example while no agent is chosen,
            // every card is drawn unselected.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(CockpitSpacing.sm)) {
                // Persona ids are unique, so they serve as list keys.
                items(personas, key = { it.id }) { persona ->
                    PersonaCard(
                        persona = persona,
                        selected = persona.id == activePersonaId,
                        onClick = { viewModel.selectPersona(persona) },
                    )
                }
            }
        }
    }
}

@Composable
private fun PersonaCard(
    persona: PersonaEntity,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Selection is shown by the container color: primaryContainer for the active persona,
    // surfaceVariant for the others.
    val container = if (selected) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = container),
    ) {
        Row(
            modifier = Modifier.padding(CockpitSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.md),
        ) {
            // The icon is drawn as text at headline size, so it is expected to be a short string
            // such as an emoji.
            Text(text = persona.icon, style = MaterialTheme.typography.headlineMedium)
            // Weight 1f gives the text column all the width left over, which keeps the check mark
            // pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = persona.name,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A 100-character prompt shows its first 80 characters plus "…", while a prompt of
                // exactly 80 shows unchanged. maxLines then clips to two lines, so narrow screens
                // may cut earlier with their own ellipsis.
                Text(
                    text = persona.prompt.take(80) + if (persona.prompt.length > 80) "…" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank model, such as "" or "  ", hides the whole model line rather than
                // showing an empty label.
                if (persona.model.isNotBlank()) {
                    Text(
                        text = "Modèle : ${persona.model}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The check mark repeats the color cue, so selection is visible without relying on
            // color alone.
            if (selected) {
                Text(text = "✓", color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
