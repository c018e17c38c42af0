/*
 * Renders a full-height bottom sheet where the user picks a provider and then one of its models.
 * It holds no selection state of its own: every choice goes out through a callback
 * (onProviderChange, onFilterChange, onSelect, onRefresh, onDismiss), and the caller must pass the
 * updated ids, models and isLoading back in. Top to bottom, the sheet shows provider chips, then
 * either the "openrouter" filter chips or a hint line, then one of a spinner, an empty message or
 * the model list. The list rows come from modelSheetItems, which marks the row whose id equals
 * selectedModelId.
 */
package com.renreren.cockpit.nativeapp.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.renreren.cockpit.nativeapp.data.ProviderConfig
import com.renreren.cockpit.nativeapp.data.ProviderDef
import com.renreren.cockpit.nativeapp.network.ModelOption
import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelSheet(
    visible: Boolean,
    providers: List<ProviderDef>,
    selectedProviderId: String,
    models: List<ModelOption>,
    selectedModelId: String,
    orModeFilter: String,
    orTierBadge: String = "",
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onProviderChange: (String) -> Unit,
    onSelect: (ModelOption) -> Unit,
    onRefresh: () -> Unit,
    onFilterChange: (String) -> Unit,
) {
    // Because of this early return, nothing is composed while the sheet is hidden, so the sheet
    // state below is dropped and created again each time visible turns true.
    if (!visible) return
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe down or a tap outside only calls onDismiss; the sheet stays up until the caller sets
    // visible to false.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(modifier = Modifier.padding(CockpitSpacing.lg)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Provider & modèle", style = MaterialTheme.typography.titleLarge)
                // The button only calls onRefresh; any reload must come back through isLoading and
                // models.
                IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, "Actualiser") }
            }

            Text("Fournisseur", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = CockpitSpacing.xs))
            // The chips scroll sideways, so a long provider list can run past the screen width.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is highlighted only when its id equals selectedProviderId, so an unknown
                // id leaves no chip selected. Tapping the chip that is already selected still
                // calls onProviderChange with the same id.
                providers.forEach { provider ->
                    val selected = selectedProviderId == provider.id
                    FilterChip(
                        selected = selected,
                        onClick = { onProviderChange(provider.id) },
                        label = {
                            Text("${provider.icon} ${provider.name}")
                        },
                    )
                }
            }

            // This is an exact string match, so only the provider whose id is "openrouter" gets
            // the badge and the filter chips.
            if (selectedProviderId == "openrouter") {
                // The default empty badge, or one holding only whitespace, shows no text.
                if (orTierBadge.isNotBlank()) {
                    Text(orTierBadge, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = CockpitSpacing.sm, bottom = CockpitSpacing.sm))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.sm),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(bottom = CockpitSpacing.sm),
                ) {
                    // Each pair is the id sent to onFilterChange and the chip's label. For
                    // example, tapping "🆓" sends "free", and that chip is selected once
                    // orModeFilter comes back as "free". A filter value other than these five
                    // leaves no chip selected.
                    listOf("smart" to "Smart", "free" to "🆓", "vision" to "👁", "premium" to "💳", "all" to "Tous")
                        .forEach { (id, label) ->
                            FilterChip(
                                selected = orModeFilter == id,
                                onClick = { onFilterChange(id) },
                                label = { Text(label) },
                            )
                        }
                }
            } else {
                // When byId returns null, the hint line is skipped and the sheet goes straight to
                // the divider.
                val prov = ProviderConfig.byId(selectedProviderId)
                if (prov != null) {
                    Text(
                        "${prov.icon} ${prov.name} — choisissez un modèle",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = CockpitSpacing.sm),
                    )
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = CockpitSpacing.sm))

            // isLoading is checked first, so the spinner replaces even a non-empty list. The empty
            // message shows only once loading is over and models is empty.
            if (isLoading) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(CockpitSpacing.xl),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) { CircularProgressIndicator() }
            } else if (models.isEmpty()) {
                Text(
                    "Aucun modèle — ajoutez votre clé API dans Paramètres",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(CockpitSpacing.md),
                )
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(CockpitSpacing.xs)) {
                    modelSheetItems(models, onSelect, selectedModelId)
                }
            }
        }
    }
}

/**
 * The rows are added as a LazyListScope extension, so any lazy list can show them, not only this
 * sheet.
 */
fun LazyListScope.modelSheetItems(
    models: List<ModelOption>,
    onSelect: (ModelOption) -> Unit,
    selectedModelId: String,
) {
    // Keying by id ties each row's remembered state to its model when the list changes. Ids must
    // be unique within models, because a lazy list throws on duplicate keys.
    items(models, key = { it.id }) { m ->
        val onClick = remember(onSelect, m) { { onSelect(m) } }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = CockpitSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The radio uses the same handler as the row, so a tap on either one calls onSelect
            // once with this model.
            RadioButton(
                selected = m.id == selectedModelId,
                onClick = onClick,
            )
            // The name shows in large text with the raw id beneath it, so models that share a name
            // can still be told apart.
            Column(Modifier.padding(start = CockpitSpacing.sm)) {
                Text(m.name, style = MaterialTheme.typography.bodyLarge)
                Text(
                    m.id,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
