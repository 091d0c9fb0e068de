package app.fenrilin.android

class UiPayScreenLambdaLambdaInlinedItemsDefaultClosure147x146x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps a list index to its item's content type; p1 must lie within items.
     */
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
