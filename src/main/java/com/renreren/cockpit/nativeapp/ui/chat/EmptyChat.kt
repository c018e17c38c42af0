/*
 * Renders the chat's empty state: a scrollable, centred column with the avatar, a greeting based
 * on the time of day, two lines of intro text, then a two-column grid of six fixed suggestion
 * cards. Tapping a card passes that card's prompt to onSuggestion. For the card titled "LTX 2",
 * onLoadLtx2 runs first, so the caller's load step happens before the prompt arrives.
 * SuggestionCard only draws a card and forwards its click.
 */
package com.renreren.cockpit.nativeapp.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renreren.cockpit.nativeapp.ui.avatar.RenrerenAvatar
import com.renreren.cockpit.nativeapp.ui.avatar.timeGreeting
import com.renreren.cockpit.nativeapp.ui.theme.CockpitRadius
import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing

/**
 * The title is shown on the card and also identifies the LTX 2 card. The prompt is never displayed
 * and is what the click hands to onSuggestion. The icon is an emoji drawn as plain text.
 */
private data class Suggestion(val title: String, val prompt: String, val icon: String)

/**
 * List order decides grid placement: chunked(2) fills left to right, then top to bottom, so these
 * six entries make three rows of two.
 */
private val suggestions = listOf(
    Suggestion("Écrire", "Rédige un email professionnel pour…", "✍️"),
    Suggestion("Analyser", "Analyse ce document et résume les points clés", "🔍"),
    Suggestion("LTX 2", "Structure une vidéo tech keynote 10 secondes", "🎬"),
    Suggestion("Coder", "Écris une fonction Kotlin pour…", "💻"),
    Suggestion("Rechercher", "Synthétise les sources sur…", "📚"),
    Suggestion("Résumer", "Résume ce texte en 5 points", "📝"),
)

/**
 * onLoadLtx2 defaults to a no-op, so callers that only need prompt insertion can pass onSuggestion
 * alone.
 */
@Composable
fun EmptyChat(
    onSuggestion: (String) -> Unit,
    onLoadLtx2: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Padding comes after verticalScroll, so it belongs to the scrolled content. The margins
    // scroll with the avatar and cards rather than staying fixed at the edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = CockpitSpacing.lg, vertical = CockpitSpacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RenrerenAvatar(avatarSize = 140.dp, trackPointer = false)
        Spacer(Modifier.height(CockpitSpacing.md))
        Text(
            text = timeGreeting(),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = "Comment puis-je vous aider ?",
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = CockpitSpacing.xs, bottom = CockpitSpacing.xs),
        )
        Text(
            text = "Assistant multi-modèles — texte, code, vidéo LTX 2 et plus.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = CockpitSpacing.lg),
        )

        // Grille 3×2 de suggestions.
        val rows = suggestions.chunked(2)
        // Each chunk becomes one Row. The last chunk can hold one item if the list length is odd.
        for (row in rows) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = CockpitSpacing.md),
                horizontalArrangement = Arrangement.spacedBy(CockpitSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                for (item in row) {
                    // The LTX 2 check compares the title string, so renaming that entry stops
                    // onLoadLtx2 from firing. onSuggestion is still called for every card. The
                    // weight of 1f splits the row width equally between cards after the spacing.
                    SuggestionCard(
                        item = item,
                        onClick = {
                            if (item.title == "LTX 2") onLoadLtx2()
                            onSuggestion(item.prompt)
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
                // For a one-item row, this spacer takes the empty half so the lone card stays half
                // width instead of stretching across the row. With six items it never applies.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * The caller's modifier, which carries the row weight, is applied before clickable, so the whole
 * rounded surface is the tap target.
 */
@Composable
private fun SuggestionCard(
    item: Suggestion,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(CockpitRadius.md),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.padding(CockpitSpacing.md),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The emoji sits above the title, and the prompt is not shown.
            Text(text = item.icon, style = MaterialTheme.typography.titleMedium)
            Text(
                text = item.title,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}
