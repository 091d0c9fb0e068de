package app.fenrilin.android

class UiPayScreenLambdaLambdaInlinedItemsDefaultClosure147x146x2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps a list index to its item's key; p1 must lie within items.
     */
    override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}
