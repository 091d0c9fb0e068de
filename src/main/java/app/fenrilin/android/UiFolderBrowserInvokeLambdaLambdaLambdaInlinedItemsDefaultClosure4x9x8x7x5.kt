package app.fenrilin.android

object UiFolderBrowserInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure4x9x8x7x5 : Function1<Any?, Void?> {
    /**
     * Always returns null, so every item reports the same null value.
     */
    override fun invoke(item: Any?): Void? = null
}
