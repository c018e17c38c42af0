package com.renreren.cockpit.nativeapp.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renreren.cockpit.nativeapp.data.TokenOptimizer
import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Dot for the current provider's host; a tap checks the connection. */
@Composable
fun ConnectionDot(host: String?, onClick: () -> Unit) {
    Box(
        Modifier
            .padding(end = CockpitSpacing.sm)
            .size(12.dp)
            .background(MaterialTheme.colorScheme.primary, CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = "Connexion : ${host ?: "?"}" },
    )
}

@Composable
fun ClickableTitle(title: String, onOpen: () -> Unit) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.clickable(onClick = onOpen),
    )
}

@Composable
fun RenameDialog(
    currentTitle: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    onDraftChange: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Renommer la conversation") },
        text = { OutlinedTextField(value = currentTitle, onValueChange = onDraftChange, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(currentTitle) }) { Text("Renommer") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}

/**
 * A text document's content goes into the draft, shortened by TokenOptimizer. The chat sends
 * text only, so an image or a PDF is named in the draft.
 */
suspend fun attachUriToChat(context: Context, uri: Uri, viewModel: ChatViewModel, ui: ChatUiState) {
    val resolver = context.contentResolver
    val type = resolver.getType(uri).orEmpty()
    val added = withContext(Dispatchers.IO) {
        if (type.startsWith("text/")) {
            resolver.openInputStream(uri)?.bufferedReader()?.use { TokenOptimizer.optimizeText(it.readText()) }
        } else {
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment
            "📎 $name ($type)"
        }
    } ?: return
    viewModel.onDraftChange(listOf(ui.draft, added).filter { it.isNotBlank() }.joinToString("\n\n"))
}
