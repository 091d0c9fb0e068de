package app.fenrilin.android

// Maps an item index to the content type of the item at that index.
class UiMainScreenLambdaLambdaLambdaInlinedItemsDefaultClosure33x32x31x3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Throws if index is outside the items list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
