package com.renreren.cockpit.nativeapp.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.renreren.cockpit.nativeapp.network.ModelOption
import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing

fun LazyListScope.modelSheetItems(
    models: List<ModelOption>,
    onSelect: (ModelOption) -> Unit,
    selectedModelId: String,
) {
    // Rows are keyed by id, so each row's remembered state follows its model when the list
    // reorders. Duplicate ids in models make the lazy list throw.
    items(models, key = { it.id }) { m ->
        val onClick = remember(onSelect, m) { { onSelect(m) } }
        val onRadioClick = remember(onSelect, m) { { onSelect(m) } }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = CockpitSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // If no id equals selectedModelId, no radio button shows as selected.
            RadioButton(
                selected = m.id == selectedModelId,
                onClick = onRadioClick,
            )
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
