package app.fenrilin.android

// Default content type: every item has none.
object MainScreenDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets a null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
