package app.fenrilin.android

class PayScreenCodesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps a list index to its item's content type; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
