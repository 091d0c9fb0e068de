package app.fenrilin.android

/** Tapping a source of an answer opens that document. */
class AskScreenItemClick(private val activity: MainActivity, private val item: IndexEntry) : () -> Unit {
    override fun invoke() {
        activity.openDocument(item)
    }
}
