/*
 * Builds two fixed Material 3 colour schemes and a composable that wraps content in MaterialTheme
 * with one of them, so screens get these colours only when placed inside PhoneDeskTheme.
 */
package com.zalsabex.phonedesk.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Brand colours only, no dynamic (wallpaper) colour; the light or dark
// scheme follows the system setting.
private val Light: ColorScheme = lightColorScheme(
    primary = Brand.Orange,
    onPrimary = Color.White,
    secondary = Brand.Slate,
    onSecondary = Color.White,
    background = Color(0xFFF7F7F8),
    surface = Color.White,
    surfaceVariant = Color(0xFFF0F1F3),
    error = Brand.Red,
)

/**
 * The dark scheme uses lighter tints instead of the Brand constants, and leaves onSecondary and
 * every other unset role at the darkColorScheme defaults.
 */
private val Dark: ColorScheme = darkColorScheme(
    primary = Color(0xFFFF7A57),
    onPrimary = Color(0xFF3A0B00),
    secondary = Color(0xFFB9C3CB),
    background = Color(0xFF121416),
    surface = Color(0xFF1C1F22),
    surfaceVariant = Color(0xFF262A2E),
    error = Color(0xFFFF8A80),
)

@Composable
fun PhoneDeskTheme(content: @Composable () -> Unit) {
    // The dark-or-light choice is made on each composition of this function.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        content = content,
    )
}
