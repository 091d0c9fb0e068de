/*
 * Turns a per-item key function into an index lookup; out-of-range indices throw.
 */
package app.fenrilin.android

// Maps a list index to the key of the item at that index.
internal class CollectionScreenItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
