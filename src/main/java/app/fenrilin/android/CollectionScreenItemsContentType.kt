/*
 * Turns a per-item content-type function into an index lookup; out-of-range indices throw as well.
 */
package app.fenrilin.android

// Maps a list index to the content type of the item at that index.
internal class CollectionScreenItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
