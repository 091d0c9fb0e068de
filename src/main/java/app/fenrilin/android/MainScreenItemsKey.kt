package app.fenrilin.android

// Maps an item index to the key of the item at that index.
class MainScreenItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Throws if index is outside the items list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
