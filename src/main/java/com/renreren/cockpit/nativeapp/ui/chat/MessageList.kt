/*
 * Renders a chat transcript as a lazily built, scrolling column and keeps the view on the newest
 * message as messages arrive or grow. MessageList hands each message to MessageRow, which splits
 * on role: user text sits in a tinted bubble, and any other role is shown as markdown, or as an
 * ellipsis while its content is blank. RowActions shows a copy button, and a regenerate button
 * only when it gets a callback, which MessageRow supplies just for the final message. The
 * callbacks pass unchanged from the caller down to the buttons, and the only state held here is
 * the list's scroll state.
 */
package com.renreren.cockpit.nativeapp.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renreren.cockpit.nativeapp.data.MessageEntity
import com.renreren.cockpit.nativeapp.ui.theme.CockpitRadius
import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing
import com.renreren.cockpit.nativeapp.ui.theme.LocalCockpitExtendedColors

@Composable
fun MessageList(
    messages: List<MessageEntity>,
    onCopy: (String) -> Unit,
    onRegenerate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state = rememberLazyListState()
    // Follow the newest message, including while its content is still streaming in
    LaunchedEffect(messages.size, messages.lastOrNull()?.content) {
        if (messages.isNotEmpty()) state.animateScrollToItem(messages.lastIndex)
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(CockpitSpacing.lg, CockpitSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(CockpitSpacing.lg),
    ) {
        // Keys must be unique per message, since LazyColumn rejects duplicate keys; stable ids
        // keep each row's state across insertions.
        items(messages, key = { it.id }) { msg ->
            val isLast = msg === messages.last()
            MessageRow(
                message = msg,
                isLast = isLast,
                onCopy = onCopy,
                onRegenerate = onRegenerate,
            )
        }
    }
}

@Composable
private fun MessageRow(
    message: MessageEntity,
    isLast: Boolean,
    onCopy: (String) -> Unit,
    onRegenerate: () -> Unit,
) {
    // Only the exact role "user" gets a bubble; every other role value takes the assistant layout.
    val isUser = message.role == "user"
    val ext = LocalCockpitExtendedColors.current
    if (isUser) {
        // User turn: right-aligned plain bubble
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Surface(
                modifier = Modifier.fillMaxWidth(0.88f),
                shape = RoundedCornerShape(CockpitRadius.md),
                color = ext.userBubble,
            ) {
                Text(
                    text = message.content,
                    modifier = Modifier.padding(CockpitSpacing.lg),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    } else {
        // Assistant turn: full-width, left-aligned, no bubble
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Blank content, such as a reply with no streamed text yet, shows a muted placeholder
            // instead of empty markdown.
            if (message.content.isBlank()) {
                Text(
                    text = "…",
                    color = ext.muted,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                MarkdownText(content = message.content)
            }
            // Actions stay hidden until there is text to copy.
            if (message.content.isNotBlank()) {
                RowActions(
                    onCopy = { onCopy(message.content) },
                    onRegenerate = if (isLast) onRegenerate else null,
                )
            }
        }
    }
}

@Composable
private fun RowActions(
    onCopy: () -> Unit,
    onRegenerate: (() -> Unit)?,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.Top,
    ) {
        IconButton(onClick = onCopy) {
            Icon(Icons.Outlined.ContentCopy, contentDescription = "복사")
        }
        if (onRegenerate != null) {
            IconButton(onClick = onRegenerate) {
                Icon(Icons.Outlined.Refresh, contentDescription = "재생성")
            }
        }
    }
}
