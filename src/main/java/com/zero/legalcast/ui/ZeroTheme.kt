/*
 * Supplies the app's Material 3 theme and shared panel pieces: ZeroTheme picks the dark or light
 * scheme from its flag and installs it through MaterialTheme, while GlowPanel and SectionEyebrow
 * read their colours from whichever scheme is current. Those colours therefore match only when the
 * pieces are drawn inside ZeroTheme.
 */
package com.zero.legalcast.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Public so screens can use the accents directly; the dark scheme uses zeroCyan as primary and
 * zeroMint as secondary.
 */
val zeroCyan = Color(0xFF22D3EE)
val zeroMint = Color(0xFF34D399)
/**
 * Used only by the dark scheme, as surfaceVariant; the light scheme sets its own surfaceVariant.
 */
val zeroSurfaceHigh = Color(0xFF1E293B)

/**
 * Colour roles not named here keep darkColorScheme's defaults.
 */
private val darkColors = darkColorScheme(
    primary = zeroCyan,
    onPrimary = Color(0xFF00262E),
    secondary = zeroMint,
    onSecondary = Color(0xFF002818),
    background = Color(0xFF0B1120),
    onBackground = Color(0xFFE2E8F0),
    surface = Color(0xFF111827),
    onSurface = Color(0xFFE2E8F0),
    surfaceVariant = zeroSurfaceHigh,
    onSurfaceVariant = Color(0xFF94A3B8),
    error = Color(0xFFF87171)
)

/**
 * Unlike the dark scheme, onPrimary and onSecondary are left at lightColorScheme's defaults.
 */
private val lightColors = lightColorScheme(
    primary = Color(0xFF0E7490),
    secondary = Color(0xFF047857),
    background = Color(0xFFF1F5F9),
    onBackground = Color(0xFF0F172A),
    surface = Color.White,
    onSurface = Color(0xFF0F172A),
    surfaceVariant = Color(0xFFE2E8F0),
    onSurfaceVariant = Color(0xFF475569),
    error = Color(0xFFB91C1C)
)

@Composable
fun ZeroTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (darkTheme) darkColors else lightColors
    // Screens draw on their own background rather than a Surface, so plain text takes the
    // background's content colour here.
    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(LocalContentColor provides colors.onBackground, content = content)
    }
}

/**
 * Rounded surface panel outlined in its accent colour.
 */
@Composable
fun GlowPanel(
    modifier: Modifier = Modifier,
    accent: Color = MaterialTheme.colorScheme.primary,
    content: @Composable ColumnScope.() -> Unit
) {
    // Background and border get the same shape, so the outline follows the filled corners.
    val shape = RoundedCornerShape(20.dp)
    // Padding comes after background and border in the chain, so it insets the children without
    // shrinking the painted panel; children are spaced 10 dp apart.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface, shape)
            .border(1.dp, accent.copy(alpha = 0.7f), shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

@Composable
fun SectionEyebrow(text: String, color: Color = MaterialTheme.colorScheme.primary) {
    // No typography is passed to MaterialTheme in ZeroTheme, so labelLarge is the Material
    // default.
    Text(text, color = color, style = MaterialTheme.typography.labelLarge)
}

/**
 * Takes no shape, so the fill is a plain rectangle.
 */
fun Modifier.zeroBackground(color: Color): Modifier = background(color)
