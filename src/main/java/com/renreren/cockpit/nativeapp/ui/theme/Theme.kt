package com.renreren.cockpit.nativeapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/** Colors outside the Material scheme; CockpitTheme provides the light or dark set. */
val LocalCockpitExtendedColors = staticCompositionLocalOf {
    CockpitExtendedColors(userBubble = LightUserBubble, muted = LightOnSurfaceMuted, accent = DefaultAccent)
}

private val LightColors = lightColorScheme(
    primary = DefaultAccent,
    background = LightBackground,
    onBackground = LightOnBackground,
    surface = LightSurfaceElevated,
    onSurface = LightOnBackground,
    surfaceVariant = LightSurface,
    onSurfaceVariant = LightOnSurfaceMuted,
    outlineVariant = LightDivider,
)

private val DarkColors = darkColorScheme(
    primary = DefaultAccent,
    background = DarkBackground,
    onBackground = DarkOnBackground,
    surface = DarkSurface,
    onSurface = DarkOnBackground,
    surfaceVariant = DarkSurfaceElevated,
    onSurfaceVariant = DarkOnSurfaceMuted,
    outlineVariant = DarkDivider,
)

@Composable
fun CockpitTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val extended = if (darkTheme) {
        CockpitExtendedColors(userBubble = DarkUserBubble, muted = DarkOnSurfaceMuted, accent = DefaultAccent)
    } else {
        CockpitExtendedColors(userBubble = LightUserBubble, muted = LightOnSurfaceMuted, accent = DefaultAccent)
    }
    CompositionLocalProvider(LocalCockpitExtendedColors provides extended) {
        MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
    }
}
