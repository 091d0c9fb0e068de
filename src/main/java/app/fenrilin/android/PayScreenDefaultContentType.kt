package app.fenrilin.android

object PayScreenDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
