/*
 * Opening a collection entry asks the activity to show that collection by its id.
 */
package app.fenrilin.android

internal class CollectionItemOpenAction(
    private val activity: MainActivity,
    private val collection: StayPuller.Collection,
) : () -> Unit {
    override fun invoke() {
        activity.showCollection(collection.id)
    }
}
