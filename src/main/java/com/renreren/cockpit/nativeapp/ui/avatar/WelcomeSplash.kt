/*
 * Shows a full-screen splash whose progress bar fills in timed steps, then fades its background
 * and hands control back through onDismiss. A single float, progress, drives both the bar and the
 * fade target. A coroutine started once when the splash enters composition advances that float and
 * fires the callback after a short pause.
 */
package com.renreren.cockpit.nativeapp.ui.avatar

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.renreren.cockpit.nativeapp.ui.theme.CockpitSpacing

import kotlinx.coroutines.delay

/**
 * Écran d'accueil avec barre de chargement : la progression avance par paliers, le fond
 * s'estompe une fois la barre pleine, puis [onDismiss] est appelé.
 */
@Composable
fun WelcomeSplash(
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early removes the remembered progress and the effect from composition, so showing
    // the splash again restarts it from zero.
    if (!visible) return
    // 14 paliers × 100ms = 1400ms de chargement + 200ms de pause = ~1.6 s total.
    var progress by remember { mutableFloatStateOf(0f) }
    // The fade starts only once the last step sets progress to 1f. It lasts 500ms, but onDismiss
    // fires 200ms after the bar fills, so the fade may still be running when the caller reacts.
    val alpha by animateFloatAsState(
        targetValue = if (progress >= 1f) 0f else 1f,
        animationSpec = tween(durationMillis = 500),
        label = "splashFade",
    )

    // The Unit key runs this once per entry into composition. A later onDismiss passed in by
    // recomposition does not restart it.
    LaunchedEffect(Unit) {
        val steps = 14
        for (i in 0 until steps) {
            delay(100)
            // Using i + 1 makes the final step 14/14 = 1f exactly (the first is about 0.071),
            // which the fade check relies on.
            progress = (i + 1) / steps.toFloat()
        }
        delay(200)
        onDismiss()
    }

    // Only the background takes the animated alpha, so the avatar, texts and bar stay opaque
    // during the fade.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF020617).copy(alpha = alpha)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(CockpitSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(CockpitSpacing.lg),
        ) {
            RenrerenAvatar(
                avatarSize = 180.dp,
                trackPointer = false,
            )
            Text(
                "Cockpit Multi-IA",
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
            // Centring matters only if this longer subtitle wraps onto several lines.
            Text(
                "Orvane Studio · poste de pilotage v2.4.4",
                color = Color(0xFF94A3B8),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // barre de chargement
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                    .height(4.dp),
                color = Color(0xFFDC2626),
                trackColor = Color(0xFF1E293B),
            )
        }
    }
}
