package app.fenrilin.android

/** A share link and when it runs out. */
data class TidbitShare(val url: String, val untilSec: Long, val once: Boolean, val pin: Boolean)
