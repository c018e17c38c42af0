/*
 * Renders the side drawer: the search text lives in saveable local state, the passed list is
 * filtered against it on every recomposition, and the matches are shown in a lazy list above a
 * fixed block of navigation entries. The drawer holds no conversation or selection state of its
 * own. Highlighting comes from activeId, and every click is forwarded to a caller lambda, so the
 * caller decides what opening, selecting or closing the drawer means.
 */
package com.renreren.cockpit.nativeapp.ui.drawer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BrandingWatermark
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.renreren.cockpit.nativeapp.data.ConversationEntity
import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing

/**
 * Drawer lateral de navegación. Contiene:
 *  - Búsqueda por substring case-insensitive sobre título.
 *  - Lista de conversaciones.
 *  - Acceso a Herramientas, Proyecto, Image Lab, Canva Lab, Agentes, Notas y Configuración.
 */
@Composable
fun ConversationDrawer(
    conversations: List<ConversationEntity>,
    activeId: String,
    onNewConversation: () -> Unit,
    onSelect: (ConversationEntity) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAgents: () -> Unit = {},
    onOpenNotes: () -> Unit = {},
    onOpenTools: () -> Unit = {},
    onOpenProject: () -> Unit = {},
    onOpenImage: () -> Unit = {},
    onOpenCanva: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the query across activity recreation; it starts empty, so the full
    // list is shown at first.
    var query by rememberSaveable { mutableStateOf("") }
    // Recomputed on each recomposition without memoizing, and input order is kept. A blank query,
    // including one of only spaces, shows everything; otherwise matching is a case-insensitive
    // substring test, e.g. query "plan" keeps a title "Plan semanal".
    val filtered = conversations.filter { c ->
        query.isBlank() || c.title.contains(query, ignoreCase = true)
    }

    // remember hands the text field the same lambda instance on every recomposition; writing query
    // triggers a recomposition and so a fresh filter.
    val onQueryChangeCb: (String) -> Unit = remember { { value -> query = value } }

    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(CockpitSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(CockpitSpacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Cockpit Multi-IA · Native",
            style = MaterialTheme.typography.titleMedium,
        )

        // The click is delegated entirely to the caller; the current search query is not cleared
        // here.
        Button(
            onClick = onNewConversation,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Nueva conversación") }

        OutlinedTextField(
            value = query,
            onValueChange = onQueryChangeCb,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar conversaciones") },
        )

        HorizontalDivider()

        // weight(1f) gives the list only the height left between the header and the bottom
        // entries, so a long list scrolls inside it instead of pushing the navigation entries off
        // screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(CockpitSpacing.xs),
        ) {
            // Keying by id keeps each row tied to its conversation as filtering adds and removes
            // rows; ids must be unique in the list, since LazyColumn rejects duplicate keys. A row
            // is highlighted only when its id equals activeId, so none is highlighted if activeId
            // matches no shown conversation.
            items(
                filtered,
                key = { it.id },
            ) { c ->
                NavigationDrawerItem(
                    label = { Text(c.title) },
                    selected = c.id == activeId,
                    onClick = { onSelect(c) },
                    icon = {
                        Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null)
                    },
                )
            }
        }

        HorizontalDivider()

        // These entries are never shown as selected and only invoke their callbacks; with the
        // default empty lambdas an entry still renders but does nothing on click.
        NavigationDrawerItem(
            label = { Text("Herramientas") },
            selected = false,
            onClick = onOpenTools,
            icon = { Icon(Icons.Filled.Build, contentDescription = null) },
        )
        NavigationDrawerItem(
            label = { Text("Proyecto") },
            selected = false,
            onClick = onOpenProject,
            icon = { Icon(Icons.Filled.AutoAwesome, contentDescription = null) },
        )
        NavigationDrawerItem(
            label = { Text("Image Lab") },
            selected = false,
            onClick = onOpenImage,
            icon = { Icon(Icons.Filled.BrandingWatermark, contentDescription = null) },
        )
        NavigationDrawerItem(
            label = { Text("Canva Lab") },
            selected = false,
            onClick = onOpenCanva,
            icon = { Icon(Icons.Filled.AutoAwesome, contentDescription = null) },
        )
        NavigationDrawerItem(
            label = { Text("Agentes") },
            selected = false,
            onClick = onOpenAgents,
            icon = { Icon(Icons.Filled.Build, contentDescription = null) },
        )
        NavigationDrawerItem(
            label = { Text("Notas") },
            selected = false,
            onClick = onOpenNotes,
            icon = { Icon(Icons.AutoMirrored.Filled.Comment, contentDescription = null) },
        )
        // Settings is the only bottom entry whose callback the caller must supply.
        NavigationDrawerItem(
            label = { Text("Configuración") },
            selected = false,
            onClick = onOpenSettings,
            icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
        )
    }
}
