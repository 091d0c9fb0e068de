/*
 * Sorts Pair elements by their Double second value, highest first.
 */
package app.fenrilin.android

class SearchIndexBestScoreFirst<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).second as Double, (a as Pair<*, *>).second as Double)
}
