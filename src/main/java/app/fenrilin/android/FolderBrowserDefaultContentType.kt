/*
 * Content-type lambda that returns null for every item.
 */
package app.fenrilin.android

object FolderBrowserDefaultContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
