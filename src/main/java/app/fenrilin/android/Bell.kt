package app.fenrilin.android

/**
 * A fetched bell snapshot: the [attention] items, the [reminders], a [count], and [more].
 */
data class Bell(
    val attention: List<BellItem>,
    val reminders: List<BellItem>,
    val count: Int,
    val more: Int,
)
