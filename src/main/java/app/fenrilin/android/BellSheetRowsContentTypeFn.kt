/*
 * Applies the content type function to the item at an index. An index outside the list throws.
 */
package app.fenrilin.android

class BellSheetRowsContentTypeFn(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
