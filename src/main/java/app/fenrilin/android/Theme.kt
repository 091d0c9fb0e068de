/*
 * Builds the app-wide Compose theme: it picks one of two fixed PodColors palettes from the system
 * dark-mode flag, maps that palette onto a Material 3 color scheme, and pairs it with fixed
 * typography and corner shapes. FenriLinTheme provides the palette through LocalPod and wraps
 * content in MaterialTheme, so children read Material slots from MaterialTheme and app-specific
 * tokens through pod. The font families are built from variable font files, with each entry pinned
 * to one weight.
 */
package app.fenrilin.android

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * FenriLin theme. The palette follows the system theme; variable fonts are
 * instanced per weight.
 */

private val LightPod = PodColors(
    Color(0xFFF6F8FC), Color(0xFFFFFFFF), Color(0xFFECEFF6), Color(0xFFDCE1EA),
    Color(0xFF76809A), Color(0xFF12161F), Color(0xFF4A5468), Color(0xFF0A5FF5),
    Color(0xFFFFFFFF), Color(0xFFE4EEFF), Color(0xFF5A3DF0), Color(0xFFFF6A1A),
    Color(0xFFFFE8DA), Color(0xFF117A43), Color(0xFFE1F5E9), Color(0xFFC5221A),
    Color(0xFFFDE9E7), Color(0xFF8F4F00), Color(0xFFFFF1D6),
)

/**
 * Colors are passed by position, so each one must fill the same PodColors slot as the matching
 * position in LightPod; reordering one list swaps tokens in one theme only.
 */
private val DarkPod = PodColors(
    Color(0xFF10141D), Color(0xFF1A2030), Color(0xFF0A0D14), Color(0xFF293146),
    Color(0xFF6C7892), Color(0xFFEEF1F7), Color(0xFFA6B0C3), Color(0xFF5C9DFF),
    Color(0xFF04122E), Color(0xFF142547), Color(0xFF9A94FF), Color(0xFFFF8A4D),
    Color(0xFF3A2113), Color(0xFF62D894), Color(0xFF11301F), Color(0xFFFF8F88),
    Color(0xFF3B1A1A), Color(0xFFFFC266), Color(0xFF2F2610),
)

/** Full PodColors palette for the active system theme, read via [pod]. */
val LocalPod = staticCompositionLocalOf { LightPod }

/** Access the active PodColors from any composable (e.g. `pod.raised`). */
val pod: PodColors @Composable get() = LocalPod.current

/** Bricolage Grotesque — display / UI headings. */
val Display = FontFamily(
    variable(R.font.bricolage_grotesque, 600),
    variable(R.font.bricolage_grotesque, 700),
    variable(R.font.bricolage_grotesque, 800),
)

/** Figtree — body / UI sans-serif. */
val Body = FontFamily(
    variable(R.font.figtree, 400),
    variable(R.font.figtree, 500),
    variable(R.font.figtree, 600),
    variable(R.font.figtree, 700),
)

/** DM Mono — tabular/stat numerals, shipped as a static Medium 500 instance. */
val Mono = FontFamily(
    Font(R.font.dm_mono_medium, FontWeight.Medium),
)

/**
 * Display styles default to weight 700 and -0.01em tracking, while title and label roles use the
 * Body family at 500 or 600. Every weight requested here has a matching entry in its family.
 */
private val PodTypography = Typography(
    displayLarge = display(40, 44, spacing = -0.015f),
    displayMedium = display(34, 38),
    displaySmall = display(28, 32),
    headlineLarge = display(28, 32),
    headlineMedium = display(26, 30),
    headlineSmall = display(24, 28),
    titleLarge = display(22, 26),
    titleMedium = body(18, 24, weight = 600),
    titleSmall = body(16, 22, weight = 600),
    bodyLarge = body(16, 24),
    bodyMedium = body(15, 22),
    bodySmall = body(14, 20),
    labelLarge = body(15, 20, weight = 600),
    labelMedium = body(14, 20, weight = 600),
    labelSmall = body(12, 16, weight = 500, tracking = 0.02f),
)

/**
 * extraSmall and small are both 8dp, so components using either slot get identical corners.
 */
private val PodShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Each entry pairs a declared FontWeight with the same value on the variable font's weight axis,
 * so the entry Compose matches by weight also renders at that weight from the shared file.
 */
private fun variable(res: Int, weight: Int) = Font(
    resId = res,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * Tracking is in em, so it scales with the size: labelSmall's 0.02em at 12sp gives 0.24sp.
 */
private fun body(size: Int, lineHeight: Int, weight: Int = 400, tracking: Float = 0f) = TextStyle(
    fontFamily = Body,
    fontWeight = FontWeight(weight),
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    letterSpacing = tracking.em,
)

/**
 * The negative default spacing tightens headings; displayLarge's -0.015em at 40sp is -0.6sp.
 */
private fun display(size: Int, lineHeight: Int, weight: Int = 700, spacing: Float = -0.01f) =
    TextStyle(
        fontFamily = Display,
        fontWeight = FontWeight(weight),
        fontSize = size.sp,
        lineHeight = lineHeight.sp,
        letterSpacing = spacing.em,
    )

/* M3 color scheme built from PodColors, dark vs light by isSystemInDarkTheme().
   Material-component colors flow from these slots; the bespoke PodColors tokens
   come from LocalPod above. */
private fun scheme(c: PodColors, dark: Boolean): ColorScheme {
    // Starting from the matching Material default keeps every slot not overridden below at its
    // light or dark default.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Primary and secondary share podBlue, so Material components draw both roles in one accent.
    // onTertiary and onError use fixed colors rather than palette tokens, and onError switches on
    // dark.
    return base.copy(
        primary = c.podBlue,
        onPrimary = c.onPodBlue,
        primaryContainer = c.podBlueTint,
        onPrimaryContainer = c.ink,
        inversePrimary = c.podBlue,
        secondary = c.podBlue,
        onSecondary = c.onPodBlue,
        secondaryContainer = c.podBlueTint,
        onSecondaryContainer = c.ink,
        tertiary = c.spark,
        onTertiary = Color(0xFF12161F),
        tertiaryContainer = c.sparkTint,
        onTertiaryContainer = c.ink,
        // background and surface share the same color.
        background = c.surface,
        onBackground = c.ink,
        surface = c.surface,
        onSurface = c.ink,
        surfaceVariant = c.sunken,
        onSurfaceVariant = c.inkMuted,
        surfaceTint = c.podBlue,
        inverseSurface = c.ink,
        inverseOnSurface = c.surface,
        error = c.danger,
        onError = if (dark) Color(0xFF3B1A1A) else Color(0xFFFFFFFF),
        errorContainer = c.dangerTint,
        onErrorContainer = c.ink,
        outline = c.lineStrong,
        outlineVariant = c.line,
        scrim = Color(0xFF000000),
        surfaceContainer = c.raised,
        surfaceContainerHigh = c.raised,
        surfaceContainerHighest = c.sunken,
        surfaceContainerLow = c.surface,
        surfaceContainerLowest = c.surface,
    )
}

@Composable
fun FenriLinTheme(content: @Composable () -> Unit) {
    // The flag is read once and feeds both the palette choice and the scheme, so pod tokens and
    // Material slots always come from the same theme.
    val dark = isSystemInDarkTheme()
    val colors = if (dark) DarkPod else LightPod
    // LocalPod is a static composition local, so a theme switch recomposes the whole content tree;
    // providing it around MaterialTheme lets content read both.
    CompositionLocalProvider(LocalPod provides colors) {
        MaterialTheme(
            colorScheme = scheme(colors, dark),
            shapes = PodShapes,
            typography = PodTypography,
            content = content,
        )
    }
}
