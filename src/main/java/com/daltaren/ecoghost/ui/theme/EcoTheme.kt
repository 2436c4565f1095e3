/*
 * Sets out the app's light and dark palettes and its fixed corner shapes. EcoTheme picks one
 * palette from a ThemeMode and hands it out two ways: to Material as a colour scheme, and to app
 * code through a composition local that Eco.colors reads. Both views therefore come from the same
 * EcoColors instance. Code that reads Eco.colors outside any EcoTheme gets the light palette,
 * which is the local's default.
 */
package com.daltaren.ecoghost.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The app's own palette; screens read it through [Eco.colors] rather than MaterialTheme. */
data class EcoColors(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val text: Color,
    val muted: Color,
    val line: Color,
    val danger: Color,
    val warning: Color,
    val income: Color,
    val hero: Color,
)

private val Light = EcoColors(
    bg = Color(0xFFF5F6F3), surface = Color.White, surface2 = Color(0xFFECEEEA),
    accent = Color(0xFF2F5BD3), accentSoft = Color(0xFFDDE5FA), onAccent = Color.White,
    text = Color(0xFF1A1D1B), muted = Color(0xFF636B66), line = Color(0xFFDDE0DB),
    danger = Color(0xFFC62828), warning = Color(0xFFB45F00), income = Color(0xFF2E7D32),
    hero = Color(0xFF1A1D1B),
)

private val Dark = EcoColors(
    bg = Color(0xFF111413), surface = Color(0xFF1A1E1C), surface2 = Color(0xFF242926),
    accent = Color(0xFF8EA8FF), accentSoft = Color(0xFF28324F), onAccent = Color(0xFF0C1633),
    text = Color(0xFFE7EBE8), muted = Color(0xFF9BA49F), line = Color(0xFF2E3431),
    danger = Color(0xFFF07070), warning = Color(0xFFF2B14C), income = Color(0xFF6FCF86),
    hero = Color.White,
)

/**
 * As a static local, a change in the provided palette recomposes all content under the provider,
 * not only the readers. That is acceptable because the palette changes only when the dark flag
 * does.
 */
private val LocalEcoColors = staticCompositionLocalOf { Light }

object Eco {
    val colors: EcoColors
        /**
         * Marked read-only because the getter does nothing but read the local.
         */
        @Composable @ReadOnlyComposable get() = LocalEcoColors.current
}

object EcoShape {
    val card = RoundedCornerShape(14.dp)
    // Corner-based, as SegmentedButtonDefaults.itemShape requires.
    val field = RoundedCornerShape(10.dp)
    val sheet = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    val fab = RoundedCornerShape(16.dp)
}

/** Light or dark palette by [mode]; SYSTEM follows the device. Material components get the same colours. */
@Composable
fun EcoTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // SYSTEM asks the device on each composition, so a system switch picks the other palette;
    // LIGHT and DARK ignore the device setting.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val c = if (dark) Dark else Light
    // Both branches map the same EcoColors fields to the same Material roles. Roles not listed
    // here take the defaults of the dark or light base scheme.
    val scheme = if (dark) {
        darkColorScheme(
            primary = c.accent, onPrimary = c.onAccent, primaryContainer = c.accentSoft, background = c.bg,
            onBackground = c.text, surface = c.surface, onSurface = c.text, surfaceVariant = c.surface2,
            onSurfaceVariant = c.muted, surfaceContainerLow = c.surface, outline = c.line, error = c.danger,
        )
    } else {
        lightColorScheme(
            primary = c.accent, onPrimary = c.onAccent, primaryContainer = c.accentSoft, background = c.bg,
            onBackground = c.text, surface = c.surface, onSurface = c.text, surfaceVariant = c.surface2,
            onSurfaceVariant = c.muted, surfaceContainerLow = c.surface, outline = c.line, error = c.danger,
        )
    }
    MaterialTheme(colorScheme = scheme) {
        // Text outside a Surface takes LocalContentColor, which is black by default: unreadable on
        // the dark background.
        CompositionLocalProvider(LocalEcoColors provides c, LocalContentColor provides c.text, content = content)
    }
}
