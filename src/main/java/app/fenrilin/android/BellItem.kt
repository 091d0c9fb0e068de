package app.fenrilin.android

/** One bell line: short text, a "meta" subtitle, a tap-to-detail href, and tone flags. */
data class BellItem(
    val text: String,
    val meta: String,
    val href: String,
    val late: Boolean,
    val warn: Boolean,
)
