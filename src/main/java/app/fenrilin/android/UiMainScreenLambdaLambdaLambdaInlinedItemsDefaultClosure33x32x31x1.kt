package app.fenrilin.android

// Default content type: every item has none.
object UiMainScreenLambdaLambdaLambdaInlinedItemsDefaultClosure33x32x31x1 : (Any?) -> Nothing? {
    /**
     * Every item gets a null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
