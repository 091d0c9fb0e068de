/*
 * Sorts IndexEntry elements by time, largest first, so the newest lead.
 */
package app.fenrilin.android

class SearchIndexNewestFirst<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as IndexEntry).time, (a as IndexEntry).time)
}
