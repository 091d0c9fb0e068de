package app.fenrilin.android

class PayScreenCodesKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps a list index to its item's key; index must lie within items.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
