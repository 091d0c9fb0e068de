package app.fenrilin.android

/** How a status value should read. */
enum class Tone { Neutral, Good, Info, Warn, Bad }
