package app.fenrilin.android

import androidx.compose.ui.graphics.Color

/** The app's colour palette. */
class PodColors(
    val surface: Color,
    val raised: Color,
    val sunken: Color,
    val line: Color,
    val lineStrong: Color,
    val ink: Color,
    val inkMuted: Color,
    val podBlue: Color,
    val onPodBlue: Color,
    val podBlueTint: Color,
    val violet: Color,
    val spark: Color,
    val sparkTint: Color,
    val success: Color,
    val successTint: Color,
    val danger: Color,
    val dangerTint: Color,
    val warning: Color,
    val warningTint: Color,
)
