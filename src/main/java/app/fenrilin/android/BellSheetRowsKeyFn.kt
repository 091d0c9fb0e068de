/*
 * Applies the key function to the item at an index. An index outside the list throws.
 */
package app.fenrilin.android

class BellSheetRowsKeyFn(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return key(items[index]) }
}
