package app.fenrilin.android

// Maps an item index to the content type of the item at that index.
class MainScreenItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Throws if index is outside the items list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
