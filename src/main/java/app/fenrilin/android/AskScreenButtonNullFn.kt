/*
 * Maps every item, of any type, to null and ignores its value.
 */
package app.fenrilin.android

// Lazy list items get no default key or content type.
object AskScreenButtonNullFn : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? { return null }
}
