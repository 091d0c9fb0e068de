package app.fenrilin.android

object UiPayScreenLambdaLambdaInlinedItemsDefaultClosure147x146x1 : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
